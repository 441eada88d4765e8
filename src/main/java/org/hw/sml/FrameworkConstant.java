package org.hw.sml;

import java.util.Properties;

/**
 * Process-wide property sets held as shared static state; both start empty.
 */
public class FrameworkConstant {
	/**
	 * the local start properties: classpath sml.properties with the start file laid over it
	 */
	public static Properties smlConfProperties = new Properties();
	/**
	 * the whole property set in use: remote content overlaid with smlConfProperties
	 */
	public static Properties otherProperties = new Properties();
}
