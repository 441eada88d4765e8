package org.hw.sml.net;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

/**
 * ftp client over commons-net, bound to one ftp url:
 * ftp://user:pass@host[:21]/DIR/NAMEREGEX?passive=false&amp;encoding=GBK&amp;dirStrategy=default
 */
public class Ftps {

	/**
	 * expands a prePath that contains {...} into the directories to list
	 */
	public interface DirStrategy {
		String[] getDir(String prePath, Map<String, String> params);
	}

	/**
	 * strategies by name; "default" writes today's date into every {pattern}, e.g. /data/{yyyyMMdd}
	 */
	public static Map<String, DirStrategy> dirStrategys = MapUtils.newConcurrentHashMap();

	static {
		dirStrategys.put("default", new DirStrategy() {
			public String[] getDir(String prePath, Map<String, String> params) {
				Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(prePath);
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					m.appendReplacement(sb, Matcher.quoteReplacement(new SimpleDateFormat(m.group(1)).format(new Date())));
				}
				m.appendTail(sb);
				return new String[] { sb.toString() };
			}
		});
	}

	private Urls urls;

	private FTPClient ftpClient = new FTPClient();

	private DirStrategy dirStrategy;

	public static Ftps newFtps(String url) {
		Ftps ftps = new Ftps();
		ftps.urls = Urls.newFtpUrls(url);
		return ftps;
	}

	public Urls getUrls() {
		return urls;
	}

	public DirStrategy getDirStrategy() {
		return dirStrategy;
	}

	public FTPClient getFtpClient() {
		return ftpClient;
	}

	public void login() throws IOException {
		if (urls.getParams().containsKey("dirStrategy")) {
			this.dirStrategy = dirStrategys.get(MapUtils.getString(urls.getParams(), "dirStrategy", "default"));
		}
		ftpClient.setControlEncoding(urls.get("encoding", "UTF-8"));
		ftpClient.connect(urls.getHost(), urls.getPort());
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			String reply = ftpClient.getReplyString();
			disConnect();
			throw new IOException("ftp server refused connection:" + reply);
		}
		String username = SmlTools.isEmpty(urls.getUsername()) ? "anonymous" : urls.getUsername();
		if (!ftpClient.login(username, urls.getPassword() == null ? "" : urls.getPassword())) {
			String reply = ftpClient.getReplyString();
			disConnect();
			throw new IOException("ftp login failed:" + reply);
		}
		if (!"false".equals(urls.get("passive", "true"))) {
			ftpClient.enterLocalPassiveMode();
		}
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void cd(String path) throws IOException {
		if (!ftpClient.changeWorkingDirectory(path)) {
			throw new IOException("ftp cd [" + path + "] failed:" + ftpClient.getReplyString());
		}
	}

	public void cd() throws IOException {
		if (SmlTools.isNotEmpty(urls.getPrePath())) {
			cd(urls.getPrePath());
		}
	}

	public String[] ls() throws IOException {
		List<String> names = names(urls.getPrePath());
		return names.toArray(new String[names.size()]);
	}

	private List<String> names(String dir) throws IOException {
		List<String> result = MapUtils.newArrayList();
		for (FTPFile f : ftpClient.listFiles(SmlTools.isEmpty(dir) ? null : dir)) {
			if (f != null && !f.getName().equals(".") && !f.getName().equals("..")) {
				result.add(f.getName());
			}
		}
		return result;
	}

	/**
	 * dir/name of every entry of prePath (or of the dirs its strategy gives) whose name matches lastPath
	 */
	public List<String> list() throws IOException {
		String prePath = urls.getPrePath();
		String[] dirs = new String[] { prePath };
		if (dirStrategy != null && prePath != null && prePath.contains("{") && prePath.contains("}")) {
			dirs = dirStrategy.getDir(prePath, urls.getParams());
		}
		List<String> result = MapUtils.newArrayList();
		for (String dir : dirs) {
			for (String name : names(dir)) {
				if (name.matches(urls.getLastPath())) {
					result.add(SmlTools.isEmpty(dir) ? name : dir + (dir.endsWith("/") ? "" : "/") + name);
				}
			}
		}
		return result;
	}

	public InputStream get(String filepath) throws IOException {
		InputStream is = ftpClient.retrieveFileStream(filepath);
		if (is == null) {
			throw new IOException("ftp get [" + filepath + "] failed:" + ftpClient.getReplyString());
		}
		return new FilterInputStream(is) {
			public void close() throws IOException {
				super.close();
				ftpClient.completePendingCommand();
			}
		};
	}

	public void get(String filepath, OutputStream os) throws IOException {
		if (!ftpClient.retrieveFile(filepath, os)) {
			throw new IOException("ftp get [" + filepath + "] failed:" + ftpClient.getReplyString());
		}
	}

	public void put(String filepath, InputStream is) throws IOException {
		try {
			if (!ftpClient.storeFile(filepath, is)) {
				throw new IOException("ftp put [" + filepath + "] failed:" + ftpClient.getReplyString());
			}
		} finally {
			IOUtils.safeClose(is);
		}
	}

	public OutputStream put(String filepath) throws IOException {
		OutputStream os = ftpClient.storeFileStream(filepath);
		if (os == null) {
			throw new IOException("ftp put [" + filepath + "] failed:" + ftpClient.getReplyString());
		}
		return new FilterOutputStream(os) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				ftpClient.completePendingCommand();
			}
		};
	}

	public int del(String filepath) throws IOException {
		return ftpClient.deleteFile(filepath) ? 1 : 0;
	}

	/**
	 * makes the directory and its missing parents
	 */
	public boolean mkdir(String filepath) throws IOException {
		boolean result = false;
		StringBuilder path = new StringBuilder(filepath.startsWith("/") ? "/" : "");
		for (String dir : filepath.split("/")) {
			if (dir.isEmpty()) {
				continue;
			}
			path.append(dir);
			result = ftpClient.makeDirectory(path.toString());
			path.append("/");
		}
		return result;
	}

	public boolean rename(String from, String to) throws IOException {
		return ftpClient.rename(from, to);
	}

	public String workingDirectory() throws IOException {
		return ftpClient.printWorkingDirectory();
	}

	public void disConnect() {
		try {
			if (ftpClient.isConnected()) {
				ftpClient.logout();
			}
		} catch (IOException e) {
		}
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
		}
	}
}
