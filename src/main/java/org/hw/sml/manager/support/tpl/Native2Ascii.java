package org.hw.sml.manager.support.tpl;

/**
 * escapes text for property files like the JDK native2ascii tool
 */
public class Native2Ascii {
	/**
	 * every char above 0x7f becomes \\uxxxx, the rest stays
	 */
	public static String native2ascii(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c > 0x7f) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
