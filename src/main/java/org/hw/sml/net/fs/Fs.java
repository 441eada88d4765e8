/*
 * Common contract for ftp, sftp, local-file and http back ends addressed by URL. FsFactory picks
 * the implementation from the URL prefix and binds it, and callers then call login before listing
 * or transferring and disConnect when done.
 */
package org.hw.sml.net.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.hw.sml.net.Ftps;
import org.hw.sml.tools.Urls;

public interface Fs {
	
	/**
	 * The names are lower case so that AFs.fsType can map a URL schema straight to a value.
	 */
	enum FsType {
		ftp, sftp, file, http, https;
	}
	
	String pwd() throws Exception;

	FsType fsType();

	void bind(String url);

	void login() throws Exception;

	void cd(String filepath) throws Exception;

	void cd() throws Exception;

	String[] ls(String filepath) throws Exception;

	String[] ls() throws Exception;
	
	List<F> lsf(String filepath) throws Exception;

	List<String> list() throws Exception;
	
	List<String> list(String[] filepaths) throws Exception;

	InputStream get(String filepath) throws Exception;

	void get(String filepath, OutputStream os) throws Exception;

	void put(String filepath, InputStream is) throws Exception;

	OutputStream put(String filepath) throws Exception;

	int del(String filepath) throws Exception;

	int delDir(String filepath) throws Exception;

	int mkdir(String filepath) throws Exception;
	
	public boolean rename(String filepath, String oriname, String targetfilename) throws Exception;
	
	public String cmd(String execute) throws Exception;
	
	Object getClient();

	void disConnect();

	public Urls getUrls();

	Ftps.DirStrategy getDirStrategy();
	
	class FsFactory {
		
		public static Fs createFs(String url) {
			Fs fs = null;
			if (url.startsWith("ftp://")) {
				fs = new FtpFs();
			} else if (url.startsWith("sftp://")) {
				fs = new SftpFs();
			} else if (url.startsWith("file://")) {
				fs = new FileFs();
			} else if (url.startsWith("http")) {
				fs = new HttpFs();
			}
			fs.bind(url);
			return fs;
		}
		
	}
}
