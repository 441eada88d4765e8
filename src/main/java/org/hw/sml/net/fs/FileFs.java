/*
 * Maps the Fs operations onto the local disk through java.io.File and file streams, using the URL
 * only for its prefix path, its parameters and an optional dirStrategy parameter read at login. cd
 * and disConnect do nothing, so every path argument is used as given, and relative paths resolve
 * against the process working directory that pwd reports.
 */
package org.hw.sml.net.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.hw.sml.net.Ftps;
import org.hw.sml.tools.Files;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

public class FileFs extends AFs {

	@Override
	public void bind(String url) {
		urls = Urls.newUrls(url);
	}

	@Override
	public void login() throws Exception {
		// Only a URL with a dirStrategy parameter picks a strategy from the registry; otherwise
		// list does no brace expansion.
		if (urls.getParams().containsKey("dirStrategy")) {
			this.dirStrategy = Ftps.dirStrategys.get(MapUtils.getString(urls.getParams(), "dirStrategy", "default"));
		}
	}

	@Override
	public void cd(String filepath) throws Exception {
	}

	@Override
	public void cd() throws Exception {
	}

	@Override
	public String[] ls() throws Exception {
		// File.list returns null when the prefix path is not a directory or cannot be read.
		return new File(urls.getPrePath()).list();
	}

	@Override
	public InputStream get(String filepath) throws Exception {
		// The caller owns the returned stream and must close it.
		return new FileInputStream(filepath);
	}

	@Override
	public void get(String filepath, OutputStream os) throws Exception {
		InputStream is = get(filepath);
		try {
			IOUtils.copy(os, is);
		} finally {
			// The input stream is closed also when the copy throws; the caller's stream is never closed.
			IOUtils.safeClose(is);
		}
	}

	@Override
	public void disConnect() {
	}

	@Override
	public String pwd() throws Exception {
		return new File(".").getAbsolutePath();
	}

	@Override
	public void put(String filepath, InputStream is) throws Exception {
		// Creates or truncates the file, and both streams are closed even when copying fails.
		OutputStream os = new FileOutputStream(filepath);
		try {
			IOUtils.copy(os, is);
		} finally {
			IOUtils.safeClose(os);
			IOUtils.safeClose(is);
		}
	}

	@Override
	public OutputStream put(String filepath) throws Exception {
		return new FileOutputStream(filepath);
	}
	
	@Override
	public Object getClient() {
		return null;
	}

	@Override
	public int del(String filepath) throws Exception {
		// The result reflects whether the path existed, not whether the delete succeeded.
		File file = new File(filepath);
		if(file.exists()) {
			IOUtils.safeDeleteFile(file);
			return 1;
		}
		return 0;
	}

	@Override
	public int delDir(String filepath) throws Exception {
		// Same as del, so directories also go through IOUtils.safeDeleteFile.
		return del(filepath);
	}

	@Override
	public int mkdir(String filepath) throws Exception {
		// Returns 1 whether or not mkdirs created anything.
		new File(filepath).mkdirs();
		return 1;
	}

	@Override
	public List<F> lsf(String filepath) throws Exception {
		List<F> result = MapUtils.newArrayList();
		File file = new File(filepath);
		// A missing path or a plain file lists nothing.
		if(file.isDirectory()) {
			for(File fl : file.listFiles()) {
				F f = new F();
				f.setFilename(fl.getName());
				f.setFileType(fl.isDirectory() ? F.FT.dir : F.FT.file);
				f.setLasttime(new Date(fl.lastModified()));
				// A directory's length is its entry count, 0 when it cannot be read.
				f.setLength(fl.isDirectory() ? (fl.list() == null ? 0 : fl.list().length) : fl.length());
				f.setPerm(Files.getPermission(fl));
				f.setFilepath(fl.getAbsolutePath());
				result.add(f);
			}
		}
        return result;
	}

	@Override
	public boolean rename(String filepath, String oriname, String targetfilename) {
		// False when the source is missing; otherwise the result of renameTo.
		File file = new File(buildFilepath(filepath, oriname));
		if(file.exists()) {
			return file.renameTo(new File(buildFilepath(filepath, targetfilename)));
		}
		return false;
	}
}
