package org.hw.sml.tools;

import java.io.File;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * file helpers
 */
public class Files {

	/**
	 * an ls-style permission string such as drwxr-xr-x; without POSIX attributes only the
	 * owner part is known
	 */
	public static String getPermission(File f) {
		String type = f.isDirectory() ? "d" : "-";
		try {
			return type + PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(f.toPath()));
		} catch (Exception e) {
			// Without POSIX attributes only this process's own access is known, so group and
			// others are shown as dashes.
			return type + (f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-") + (f.canExecute() ? "x" : "-") + "------";
		}
	}
}
