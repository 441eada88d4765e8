package org.hw.sml.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * regular expression and substring helpers
 */
public class RegexUtils {

	/**
	 * an optionally signed integer or decimal, surrounding blanks allowed
	 */
	public static boolean isNumber(String s) {
		// "1.", ".5" and "1e3" are rejected.
		return s != null && s.trim().matches("[-+]?\\d+(\\.\\d+)?");
	}

	/**
	 * the text of every match
	 */
	public static List<String> matchGroup(String regex, String s) {
		List<String> result = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(s);
		while (m.find()) {
			result.add(m.group());
		}
		return result;
	}

	/**
	 * The groups of the first match; the whole match when the pattern has no groups, and an
	 * empty array when nothing matches.
	 */
	public static String[] matchSubString(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		if (!m.find()) return new String[0];
		// Groups that took no part in the match are null.
		if (m.groupCount() == 0) return new String[] { m.group() };
		String[] groups = new String[m.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = m.group(i + 1);
		}
		return groups;
	}

	/**
	 * the text between the first start and the next end after it; null if either is missing
	 */
	public static String subString(String s, String start, String end) {
		int from = s == null ? -1 : s.indexOf(start);
		if (from < 0) return null;
		from += start.length();
		// end is searched for only after start: subString("a[b]c", "[", "]") gives "b".
		int to = s.indexOf(end, from);
		return to < 0 ? null : s.substring(from, to);
	}
}
