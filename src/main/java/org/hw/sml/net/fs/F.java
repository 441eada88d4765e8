/*
 * Holds one directory entry as a back end lists it: name, file-or-directory kind, modification
 * time, permission text, length and path. Each lister fills the fields its own way, so filepath
 * may be a local absolute path or a URL, and perm may hold a group name.
 */
package org.hw.sml.net.fs;

import java.util.Date;

public class F {
	public static enum FT {
		file, dir
	}
	private Date lasttime;
	private String filename;
	private String perm;
	private FT fileType;
	private long length;
	private String filepath;
	public Date getLasttime() {
		return lasttime;
	}
	public void setLasttime(Date lasttime) {
		this.lasttime = lasttime;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getPerm() {
		return perm;
	}
	public void setPerm(String perm) {
		this.perm = perm;
	}
	public FT getFileType() {
		return fileType;
	}
	public void setFileType(FT fileType) {
		this.fileType = fileType;
	}
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	@Override
	public String toString() {
		return new StringBuilder().append("F [lasttime=").append(lasttime).append(", filename=").append(filename).append(", perm=").append(perm).append(", fileType=").append(fileType).append(", length=").append(length).append(", filepath=").append(filepath).append("]").toString();
	}
	
}
