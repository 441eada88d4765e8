package org.hw.sml.tools;

import java.util.regex.Pattern;

/**
 * Ant-style path patterns: '?' matches one character, '*' any characters within a path
 * segment, '**' any number of whole segments.
 */
public class AntPathMatcher {

	public AntPathMatcher() {
	}

	public boolean match(String pattern, String path) {
		// Limit -1 keeps empty segments: "/a/" splits into "", "a" and "", so a leading or
		// trailing slash must match too.
		return match(pattern.split("/", -1), 0, path.split("/", -1), 0);
	}

	private boolean match(String[] pattern, int p, String[] path, int s) {
		if (p == pattern.length) return s == path.length;
		if (pattern[p].equals("**")) {
			// Tries every split point, none and all remaining included, so "**" also matches zero
			// segments.
			for (int i = s; i <= path.length; i++) {
				if (match(pattern, p + 1, path, i)) return true;
			}
			return false;
		}
		return s < path.length && segment(pattern[p], path[s]) && match(pattern, p + 1, path, s + 1);
	}

	/** one segment against its pattern of '?' and '*' */
	private boolean segment(String pattern, String text) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '?' ? "." : c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
		}
		return text.matches(regex.toString());
	}
}
