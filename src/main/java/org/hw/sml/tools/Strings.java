package org.hw.sml.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * wraps a string for case and token helpers; join is static
 */
public class Strings {
	private final String s;

	public Strings(String s) {
		this.s = s;
	}

	public String toUpperCaseFirst() {
		// s must not be null.
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public String toLowerCaseFirst() {
		return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Splits on sep except between open and close, which stay in the token; empty tokens
	 * are skipped. "a (1, 2) b" split on ' ' gives "a", "(1, 2)", "b".
	 */
	public String[] splitToken(char sep, char open, char close) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		int depth = 0;
		for (char c : s.toCharArray()) {
			// A close character at depth 0 is kept as text and does not make depth negative.
			if (c == open) depth++;
			else if (c == close && depth > 0) depth--;
			if (c == sep && depth == 0) {
				// Consecutive separators produce no empty tokens.
				if (token.length() > 0) tokens.add(token.toString());
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		if (token.length() > 0) tokens.add(token.toString());
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * the items joined by sep; "" for a null array
	 */
	public static String join(String[] items, String sep) {
		// Null items inside the array are written as "null".
		return items == null ? "" : String.join(sep, items);
	}
}
