/*
 * Deploys files to a remote host and runs shell scripts there over an Fs connection built from
 * url. A Publisher collects RpFiles, each a target path with an input stream, and Cmders, each a
 * shell script. publish logs in, uploads the files in list order, runs each script in order and
 * keeps its output, then disconnects even on failure. The factories build two setups: upload
 * path.tar.gz, move the old directory to a backup, unpack and restart; or upload one file and
 * restart. Backups sit in a bak folder beside rootBasePath as dir---stamp, which listVersion and
 * newRevert rely on.
 */
package org.hw.sml.manager.support.release;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.hw.sml.net.fs.AFs;
import org.hw.sml.net.fs.Fs;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;

public class Publisher implements Serializable {

	/**
	 * @category 更新模式
	 */
	public static enum Mode {
		/**
		 * BACKUP keeps the moved-aside directory after unpacking; REPLACE adds a final step to the
		 * unpack script that deletes it.
		 */
		BACKUP, REPLACE
	}

	/**
	 * @category 更新类型
	 */
	public static enum UpdateType {
		ALLINONE, ONLYONE, MOREONE;
	}

	/**
	 * Separator between the directory name and the yyyyMMddHHmmss stamp in backup names, as in
	 * app---stamp.
	 */
	public static String spl = "---";
	/**
	 * Folder that sits next to the deployed directory, so /opt/app is backed up under /opt/bak.
	 */
	public static String bakDir = "bak";

	/**
	 * A single remote shell script. publish stores the command output in response, and the archive
	 * and revert factories put the backup stamp in msg.
	 */
	public static class Cmder {
		private String script;
		private String response;
		private String msg;

		public String getScript() {
			return script;
		}

		public Cmder setScript(String script) {
			this.script = script;
			return this;
		}

		public static Cmder newRunCmder(Publisher pl, String bshName, String cmder) {
			// Changes into rootBasePath/bin and runs ./bshName. The cmder text is appended without
			// quoting, so it can carry several arguments.
			return new Cmder().setScript("cd " + shellQuote(AFs.buildFilepath(pl.getRootBasePath(), "bin")) + "\n" + shellQuote("./" + bshName) + " " + cmder);
		}

		public static Cmder newRunCmder(Publisher pl, String cmder) {
			return newRunCmder(pl, "run.sh", cmder);
		}

		public static Cmder newTargzCmder(Publisher pl) {
			Cmder cmder = new Cmder();
			// The stamp is taken when the script is built, not when it runs, and it names this
			// deployment's backup.
			cmder.msg = DateTools.getFormatTime(DateTools.date(), "yyyyMMddHHmmss");
			StringBuffer sb = new StringBuffer();
			// The script renames the live directory to its backup, creates an empty directory,
			// moves the uploaded path.tar.gz into it, unpacks it there and deletes the archive; it
			// depends on publish uploading files before it runs any script.
			sb.append("mv " + shellQuote(pl.getRootBasePath()) + " " + shellQuote(pl.getRootBaseBakDirPathPreName() + spl + cmder.msg)).append("\n");
			sb.append("mkdir " + shellQuote(pl.getRootBasePath())).append("\n");
			sb.append("mv " + shellQuote(pl.getRootBasePath() + ".tar.gz") + " " + shellQuote(pl.getRootBasePath())).append("\n");
			sb.append("cd " + shellQuote(pl.getRootBasePath())).append("\n");
			sb.append("tar -xvf " + shellQuote(pl.getRootBaseDirName() + ".tar.gz")).append("\n");
			sb.append("rm -f " + shellQuote(pl.getRootBaseDirName() + ".tar.gz")).append("\n");
			// Mode is read here, when the script is built, so a setMode call made after this
			// factory does not change the script.
			if (pl.mode == Mode.REPLACE) {
				sb.append("rm -rf " + shellQuote(pl.getRootBaseBakDirPathPreName() + spl + cmder.msg)).append("\n");
			}
			return cmder.setScript(sb.toString());
		}

		/**
		 * @category 回滚
		 * @param pl
		 * @param version
		 * @return
		 */
		public static Cmder newRevert(Publisher pl, String version) {
			Cmder cmder = new Cmder();
			cmder.msg = DateTools.getFormatTime(DateTools.date(), "yyyyMMddHHmmss");
			StringBuffer sb = new StringBuffer();
			// The current tree becomes a new backup, so the state before the revert can itself be
			// restored later; version is a bare stamp as returned by listVersion.
			sb.append("mv " + shellQuote(pl.getRootBasePath()) + " " + shellQuote(pl.getRootBaseBakDirPathPreName() + spl + cmder.msg)).append("\n");
			sb.append("mv " + shellQuote(pl.getRootBaseBakDirPathPreName() + spl + version) + " " + shellQuote(pl.getRootBasePath())).append("\n");
			return cmder.setScript(sb.toString());
		}

		public String getResponse() {
			return response;
		}

		public void setResponse(String response) {
			this.response = response;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}

	/**
	 * @category 发布文件
	 */
	public static class RpFile {
		private String source = "is";
		private String targetFilepath;
		private InputStream is;

		public String getSource() {
			return source;
		}

		public RpFile setSource(String source) {
			this.source = source;
			return this;
		}

		public String getTargetFilepath() {
			return targetFilepath;
		}

		public RpFile setTargetFilepath(String targetFilepath) {
			this.targetFilepath = targetFilepath;
			return this;
		}

		public InputStream getIs() {
			return is;
		}

		public RpFile setIs(InputStream is) {
			this.is = is;
			return this;
		}

	}

	private static final long serialVersionUID = 8144023744156845535L;

	/**
	 * Wraps the text in single quotes and turns each ' into '\'' (close the quote, add an escaped
	 * quote, reopen), so it's becomes 'it'\''s'; null becomes 'null'.
	 */
	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	private UpdateType updateType = UpdateType.ALLINONE;
	private Mode mode = Mode.BACKUP;
	private String serviceId;
	private String rootBasePath;
	private String url;
	private List<RpFile> rpFiles = MapUtils.newArrayList();
	private List<Cmder> cmders = MapUtils.newArrayList();

	public UpdateType getUpdateType() {
		return updateType;
	}

	public String getRootBasePrePath() {
		// For /opt/app this gives /opt. With no slash, lastIndexOf returns -1 and substring
		// throws; with a trailing slash, /opt/app/ gives /opt/app.
		return rootBasePath != null ? rootBasePath.substring(0, rootBasePath.lastIndexOf("/")) : null;
	}

	public String getRootBaseDirName() {
		// /opt/app gives app, and /opt/app/ gives an empty name.
		return rootBasePath != null ? rootBasePath.substring(rootBasePath.lastIndexOf("/") + 1) : null;
	}

	public String getRootBaseBakDirPathPreName() {
		// /opt/app gives /opt/bak/app, and a null rootBasePath gives null/bak/null.
		return new StringBuilder(String.valueOf(getRootBasePrePath())).append("/").append(bakDir).append("/").append(getRootBaseDirName()).toString();
	}

	public Publisher setUpdateType(UpdateType updateType) {
		this.updateType = updateType;
		return this;
	}

	public List<String> listVersion() throws Exception {
		List<String> result = MapUtils.newArrayList();
		Fs fs = Fs.FsFactory.createFs(url);
		fs.login();
		String[] names = fs.ls(new StringBuilder(String.valueOf(getRootBasePrePath())).append("/").append(bakDir).toString());
		fs.disConnect();
		for (String name : names) {
			// Keeps only entries named dir---stamp for this directory and strips that prefix, so
			// app---X yields X.
			if (name.startsWith(new StringBuilder(String.valueOf(getRootBaseDirName())).append(spl).toString())) {
				result.add(name.replace(new StringBuilder(String.valueOf(getRootBaseDirName())).append(spl).toString(), ""));
			}
		}
		return result;
	}

	public Mode getMode() {
		return mode;
	}

	public Publisher setMode(Mode mode) {
		this.mode = mode;
		return this;
	}

	public Publisher appendRpFiles(RpFile rpFile) {
		rpFiles.add(rpFile);
		return this;
	}

	public List<RpFile> getRpFiles() {
		return rpFiles;
	}

	public String getServiceId() {
		return serviceId;
	}

	public Publisher setServiceId(String serviceId) {
		this.serviceId = serviceId;
		return this;
	}

	public String getRootBasePath() {
		return rootBasePath;
	}

	public Publisher setRootBasePath(String rootBasePath) {
		this.rootBasePath = rootBasePath;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public Publisher setUrl(String url) {
		this.url = url;
		return this;
	}

	public List<Cmder> getCmders() {
		return cmders;
	}

	public Publisher appendCmder(Cmder cmder) {
		cmders.add(cmder);
		return this;
	}

	public void publish() throws Exception {
		Fs fs = Fs.FsFactory.createFs(getUrl());
		try {
			fs.login();
			// Files are uploaded before any script runs, so the unpack script can find the
			// archive.
			for (RpFile rpFile : getRpFiles()) {
				LoggerHelper.getLogger().debug(getClass(), rpFile.getTargetFilepath());
				fs.put(rpFile.getTargetFilepath(), rpFile.getIs());
			}
			for (Cmder cmder : getCmders()) {
				// Scripts run one at a time in the order they were appended; an exception skips
				// the remaining scripts and reaches the caller after the disconnect.
				cmder.setResponse(fs.cmd(cmder.getScript()));
				LoggerHelper.getLogger().debug(getClass(), new StringBuilder(String.valueOf(cmder.getScript())).append("\n\n").append(cmder.getResponse()).toString());
			}
		} catch (Exception e) {
			throw e;
		} finally {
			fs.disConnect();
		}
	}

	public static Publisher newDefaultAllPublisher(String url, String path, InputStream is) {
		Publisher pl = new Publisher().setUrl(url).setRootBasePath(path);
		// The tar script is built from pl before the file is appended, which works because it
		// needs only rootBasePath and mode; the run order is upload, unpack, then run.sh restart.
		return pl.appendRpFiles(new RpFile().setIs(is).setTargetFilepath(new StringBuilder(String.valueOf(path)).append(".tar.gz").toString()))//
				.appendCmder(Cmder.newTargzCmder(pl))//
				.appendCmder(Cmder.newRunCmder(pl, "restart"));
	}

	public static Publisher newDefaultSinglePublisher(String url, String path, String filepath, InputStream is) {
		return newDefaultSinglePublisher(url, path, filepath, "run.sh", is);
	}

	public static Publisher newDefaultSinglePublisher(String url, String path, String filepath, String bshName, InputStream is) {
		Publisher pl = new Publisher().setUrl(url).setRootBasePath(path);
		// filepath is used exactly as given rather than relative to path, and this setup creates
		// no backup.
		return pl.appendRpFiles(new RpFile().setIs(is).setTargetFilepath(filepath))//
				.appendCmder(Cmder.newRunCmder(pl, bshName, "restart"));
	}
}
