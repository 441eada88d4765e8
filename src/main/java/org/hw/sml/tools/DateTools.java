package org.hw.sml.tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * date helpers; every format call uses its own SimpleDateFormat, so they are thread-safe
 */
public class DateTools {
	/** the shapes parse accepts, tried by length; '/' is read as '-' */
	private static final String[] PATTERNS = { "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyyMMddHH", "yyyyMMdd",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public static Date date() {
		return new Date();
	}

	/**
	 * the date in the pattern, or null for a null date
	 */
	public static String getFormatTime(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * the date written in one of the known shapes, or null when the text is none of them
	 */
	public static Date parse(String text) {
		if (text == null) return null;
		String s = text.trim().replace('/', '-');
		for (String pattern : PATTERNS) {
			// Only patterns with the same length as the text are tried, so "2024-1-5" matches none
			// and gives null. Ten characters try both "yyyyMMddHH" and "yyyy-MM-dd".
			if (s.length() != pattern.length()) continue;
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Strict parsing rejects month 13 or day 32 instead of rolling them into the next
			// month.
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(s, pos);
			// The whole text must be consumed; a parse that stops early is not accepted.
			if (date != null && pos.getIndex() == s.length()) return date;
		}
		return null;
	}

	public static Date addMinutes(Date date, int minutes) {
		// The product is computed in long, so large minute counts do not overflow int.
		return new Date(date.getTime() + minutes * 60000L);
	}

	/**
	 * the date cut down to a whole number of units, e.g. 1000 drops the milliseconds
	 */
	public static Date trunc(Date date, long unitMillis) {
		long t = date.getTime();
		// With unitMillis 60000, t = 125000 gives 120000. Before 1970, t is negative and % keeps
		// the sign, so the result moves up toward 1970.
		return new Date(t - t % unitMillis);
	}

	/**
	 * a random UUID without dashes
	 */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static SimpleDateFormat sdf_mi() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
}
