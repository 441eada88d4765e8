/*
 * Scheduled cleanup of a remote directory named by the dir URL. Each run creates an Fs from that
 * URL, logs in and lists the URL's path. type "0" deletes entries older than htime hours. type "1"
 * keeps only the newest leaveLimit files for each comma-separated pattern in mname. type "3"
 * recursively removes subdirectories whose names parse as dates older than htime hours. Any other
 * type, or a threshold left unset, deletes nothing, and the connection is closed in finally in
 * every case.
 */
package org.hw.sml.net.job;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.job.CronJob;
import org.hw.sml.manager.support.tools.Dates;
import org.hw.sml.net.fs.F;
import org.hw.sml.net.fs.Fs;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;

public class FsDelJob extends CronJob {
	private String type = "0";
	private String dir;
	private String mname = "";
	/**
	 * Age limit in hours; the default -1 disables both age-based modes.
	 */
	private int htime = -1;
	/**
	 * Number of newest matches to keep per pattern; the default -1 disables mode "1".
	 */
	private int leaveLimit = -1;

	public FsDelJob() {
	}

	public void execute() throws Exception {
		Fs fs = Fs.FsFactory.createFs(this.dir);
		try {
			fs.login();
			List<F> files = fs.lsf(fs.getUrls().getPath());
			if ((this.type.equals("0")) && (this.htime > 0)) {
				for (F file : files) {
					// Every listed entry is checked, including directories, and each one is
					// removed with the file delete.
					if (Dates.subHours(new Date(), file.getLasttime()) > this.htime) {
						del(fs, fs.getUrls().getPath() + "/" + file.getFilename());
					}
				}
			} else if ((this.type.equals("1")) && (SmlTools.isNotEmpty(this.mname)) && (this.leaveLimit > 0)) {
				// Sorts oldest first so that names.remove(0) always deletes the oldest remaining
				// match.
				Collections.sort(files, new Comparator<F>() {
					public int compare(F o1, F o2) {
						return o1.getLasttime().compareTo(o2.getLasttime());
					}
				});
				for (String mn : this.mname.split(",")) {
					List<String> names = MapUtils.newArrayList();
					for (F file : files) {
						try {
							// A pattern that throws is treated as matching nothing for that file;
							// a file matching several patterns is counted under each of them.
							if (RegexUtils.matchSubString(mn, file.getFilename()).length > 0) {
								names.add(file.getFilename());
							}
						} catch (Exception e) {
						}
					}
					// For example, five matches with leaveLimit 2 delete the three oldest and keep
					// two.
					while (names.size() > this.leaveLimit) {
						del(fs, fs.getUrls().getPath() + "/" + names.remove(0));
					}
				}
			} else if ((this.type.equals("3")) && (this.htime > 0)) {
				for (F file : files) {
					if (file.getFileType() == F.FT.dir) {
						Date time = DateTools.parse(file.getFilename());
						// Directories whose names do not parse as dates give null and are skipped.
						if ((time != null) && (Dates.subHours(DateTools.date(), time) > this.htime)) {
							delDir(fs, fs.getUrls().getPath() + "/" + file.getFilename());
						}
					}
				}
			}
		} finally {
			fs.disConnect();
		}
	}

	private void del(Fs fs, String fp) throws Exception {
		int result = fs.del(fp);
		// Each deletion is logged at debug level with the result the Fs returned.
		LoggerHelper.getLogger().debug(getClass(), new StringBuilder().append("del [").append(fp).append("]--->").append(result).toString());
	}

	private void delDir(Fs fs, String dir) throws Exception {
		// Depth-first: children are deleted before the directory itself, so the directory is empty
		// when fs.delDir runs.
		List<F> files = fs.lsf(dir);
		for (F f : files) {
			if (f.getFileType() == F.FT.dir) {
				delDir(fs, new StringBuilder().append(dir).append("/").append(f.getFilename()).toString());
			} else {
				del(fs, new StringBuilder().append(dir).append("/").append(f.getFilename()).toString());
			}
		}
		int result = fs.delDir(dir);
		LoggerHelper.getLogger().debug(getClass(), new StringBuilder().append("del dir[").append(dir).append("]---->").append(result).toString());
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDir() {
		return this.dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getMname() {
		return this.mname;
	}

	public void setMname(String mname) {
		this.mname = mname;
	}

	public int getHtime() {
		return this.htime;
	}

	public void setHtime(int htime) {
		this.htime = htime;
	}

	public int getLeaveLimit() {
		return this.leaveLimit;
	}

	public void setLeaveLimit(int leaveLimit) {
		this.leaveLimit = leaveLimit;
	}
}
