package org.hw.sml.manager.support.tools;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.hw.sml.tools.IOUtils;

/**
 * runs a command line in the system shell and keeps its output
 */
public class Cmds {
	private String commandLine;
	private int timeout = 60;
	private String response;

	public static Cmds newCmds(String commandLine) {
		Cmds cmds = new Cmds();
		cmds.commandLine = commandLine;
		return cmds;
	}

	/**
	 * @param timeout seconds to wait before the process is destroyed
	 */
	public Cmds timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public Cmds execute() {
		boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
		// The whole line goes to the shell, so pipes and quoting follow shell rules.
		String[] cmd = windows ? new String[] { "cmd", "/c", commandLine } : new String[] { "sh", "-c", commandLine };
		try {
			// stderr is merged into stdout, so one reader drains both.
			final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			final StringBuilder out = new StringBuilder();
			// Output is read while the process runs, so a full pipe cannot stall it.
			Thread reader = new Thread() {
				public void run() {
					InputStream is = process.getInputStream();
					try {
						out.append(IOUtils.toString(is));
					} catch (Exception e) {
					} finally {
						IOUtils.safeClose(is);
					}
				}
			};
			reader.start();
			// On timeout, any output read so far is dropped and only the timeout message is kept.
			if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
				process.destroy();
				response = "timeout after " + timeout + "s";
				return this;
			}
			// Joined so that all output is in before it is read. The exit code is not kept.
			reader.join();
			response = out.toString();
		} catch (Exception e) {
			// Failures end up in response and are not thrown.
			response = "error:" + e.getMessage();
		}
		return this;
	}

	public String getResponse() {
		return response;
	}
}
