/*
 * Adapts an Ftps session, created from the URL in bind, to the Fs contract, passing most
 * operations straight to the session or to its commons-net FTPClient. login must follow bind,
 * since it opens the session and copies the session's directory strategy. lsf turns FTPFile
 * entries into F records whose filepath is a URL built from the bound one.
 */
package org.hw.sml.net.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.hw.sml.net.Ftps;
import org.hw.sml.tools.MapUtils;

public class FtpFs extends AFs {

	private Ftps ftps;

	@Override
	public void login() throws Exception {
    	ftps.login();
    	this.dirStrategy = ftps.getDirStrategy();
	}

	@Override
	public void cd(String filepath) throws Exception {
		ftps.cd(filepath);
	}

	@Override
	public void cd() throws Exception {
		ftps.cd();
	}

	@Override
	public String[] ls(String filepath) throws Exception {
		// The inherited version builds names from this class's lsf, not from the session's ls.
		return super.ls(filepath);
	}

	@Override
	public String[] ls() throws Exception {
		return ftps.ls();
	}

	@Override
	public InputStream get(String filepath) throws Exception {
		return ftps.get(filepath);
	}
	
	@Override
	public void get(String filepath, OutputStream os) throws Exception {
		ftps.get(filepath, os);
	}

	@Override
	public void disConnect() {
		ftps.disConnect();
	}

	@Override
	public String pwd() throws Exception {
		return ftps.workingDirectory();
	}

	@Override
	public void bind(String url) {
		this.ftps = Ftps.newFtps(url);
		this.urls = this.ftps.getUrls();
	}

	@Override
	public List<String> list() throws Exception {
		// Uses the session's own listing rather than the base-class regex filter.
		return ftps.list();
	}

	@Override
	public void put(String filepath, InputStream is) throws Exception {
		ftps.put(filepath, is);
	}

	@Override
	public OutputStream put(String filepath) throws Exception {
		return ftps.put(filepath);
	}

	@Override
	public Object getClient() {
		return ftps.getFtpClient();
	}

	@Override
	public int del(String filepath) throws Exception {
		return ftps.del(filepath);
	}

	@Override
	public int delDir(String filepath) throws Exception {
		// Returns the FTP reply code from RMD, not a count like del.
		return ftps.getFtpClient().rmd(filepath);
	}

	@Override
	public int mkdir(String filepath) throws Exception {
		this.ftps.mkdir(filepath);
		// Returns 1 whenever the session call does not throw.
		return 1;
	}

	@Override
	public List<F> lsf(String filepath) throws Exception {
		List<F> result = MapUtils.newArrayList();
		for(FTPFile ff : ftps.getFtpClient().listFiles(filepath)) {
			F f = new F();
			f.setFilename(ff.getName());
			f.setFileType(ff.isDirectory() ? F.FT.dir : F.FT.file);
			// getTimestamp is null for entries the listing parser cannot date; lasttime stays null then.
			f.setLasttime(ff.getTimestamp() == null ? null : ff.getTimestamp().getTime());
			f.setLength(ff.getSize());
			// perm holds the entry's group name, not its permission string.
			f.setPerm(ff.getGroup());
			f.setFilepath(entryUrl(filepath, ff.getName()));
			result.add(f);
		}
        return result;
	}

	@Override
	public boolean rename(String filepath, String oriname, String targetfilename) throws Exception {
		ftps.rename(buildFilepath(filepath, oriname), buildFilepath(filepath, targetfilename));
		// Returns true whenever the session call does not throw.
		return true;
	}
}
