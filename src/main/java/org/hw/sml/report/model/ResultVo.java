package org.hw.sml.report.model;

public class ResultVo {

	/**
	 * The exception text followed by at most n lines of its stack trace.
	 */
	public static String getErrInfo(Exception e, int n) {
		StringBuilder sb = new StringBuilder(String.valueOf(e));
		StackTraceElement[] ste = e.getStackTrace();
		// An n of 0 or less gives only the exception text.
		for (int i = 0; i < ste.length && i < n; i++) {
			sb.append("\n\tat ").append(ste[i]);
		}
		return sb.toString();
	}
}
