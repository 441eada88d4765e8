package org.hw.sml.manager.support.tools;

public class Tables {
	/**
	 * checks a sort column taken from a request; slevel <= 0 means no check
	 */
	public static void checkSidx(int slevel, String sidx) {
		if (slevel <= 0 || sidx == null) return;
		String lower = sidx.toLowerCase();
		// Only word characters, dots, commas and spaces pass. Names containing select or from,
		// e.g. created_from, are rejected too.
		if (!sidx.matches("[\\w.,\\s]+") || lower.contains("select") || lower.contains("from")) {
			throw new IllegalArgumentException("bad request");
		}
	}
}
