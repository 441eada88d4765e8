package org.hw.sml.config.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.hw.sml.support.LoggerHelper;

/**
 * Local snapshot of remote configs, read when the config server cannot be reached:
 * ${user.home}/.sml/config/&lt;serverAddr&gt;/&lt;tenant&gt;/&lt;group&gt;/&lt;dataId&gt;, UTF-8.
 */
public class Files {

	private static File file(String serverAddr, String dataId, String group, String tenant) {
		// A null tenant becomes "default"; any other null part becomes "null".
		return new File(System.getProperty("user.home"), ".sml/config/" + name(serverAddr) + "/" + name(tenant == null ? "default" : tenant)
			+ "/" + name(group) + "/" + name(dataId));
	}

	private static String name(String part) {
		// Each part is turned into a single path segment: any character other than letters,
		// digits, '.', '_' and '-' becomes '_', so "h:8848" becomes "h_8848".
		return String.valueOf(part).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * the snapshot, or null when there is none or it cannot be read
	 */
	public static String get(String serverAddr, String dataId, String group, String tenant) {
		try {
			File f = file(serverAddr, dataId, group, tenant);
			// Only a regular file is read; any read error gives null.
			return f.isFile() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * writes the snapshot; a failure is only logged, the fetched content stays good
	 */
	public static void writer(String serverAddr, String dataId, String group, String content, String tenant) {
		try {
			File f = file(serverAddr, dataId, group, tenant);
			// Missing directories are created; if this fails, the write below throws and the error
			// is logged.
			f.getParentFile().mkdirs();
			java.nio.file.Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LoggerHelper.getLogger().error(Files.class, "snapshot of " + dataId + " not written[" + e.getMessage() + "]");
		}
	}
}
