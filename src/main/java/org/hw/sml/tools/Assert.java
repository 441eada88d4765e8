package org.hw.sml.tools;

/**
 * Both checks throw IllegalArgumentException with msg as its message.
 */
public class Assert {
	public static void notNull(Object obj, String msg) {
		if (obj == null) throw new IllegalArgumentException(msg);
	}

	public static void isTrue(boolean expression, String msg) {
		if (!expression) throw new IllegalArgumentException(msg);
	}
}
