package org.hw.sml.builder;

/**
 * Reads a named value with a fallback; this base gives the fallback.
 */
public class WebBuilder {

	/**
	 * Subclasses look the name up; this base always returns the fallback unchanged.
	 */
	protected String getReback(String name, String defaultV) {
		return defaultV;
	}
}
