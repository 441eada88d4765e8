package org.hw.sml.manager.support.job;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.tools.MapUtils;

/**
 * Parses cron strings into triggers, each string once.
 * <p>
 * Fields: second minute hour dayOfMonth month dayOfWeek [year]. Each field is *, n, a-b, a/s, *&#47;s
 * or a-b/s, or a comma list of those; ? means any in dayOfMonth and dayOfWeek. Months take
 * JAN-DEC, days of week SUN-SAT or 1-7 with 1 = Sunday. A time matches when every field matches.
 */
public class CronTriggers {

	/**
	 * Two threads may both parse a new string. The later put wins, and both triggers match alike.
	 */
	private Map<String, CronTrigger> triggers = MapUtils.newConcurrentHashMap();

	/**
	 * The trigger of a cron string; IllegalArgumentException when the string is not valid.
	 */
	public CronTrigger getCronTrigger(String cron) {
		CronTrigger trigger = triggers.get(cron);
		if (trigger == null) {
			trigger = new CronTrigger(cron);
			triggers.put(cron, trigger);
		}
		return trigger;
	}

	public static class CronTrigger {
		private static final int[] FIELDS = { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
				Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.DAY_OF_WEEK, Calendar.YEAR };
		/**
		 * Indexed like FIELDS. Day of week 1 to 7 with 1 = Sunday matches Calendar.DAY_OF_WEEK.
		 */
		private static final int[] MIN = { 0, 0, 0, 1, 1, 1, 1970 };
		private static final int[] MAX = { 59, 59, 23, 31, 12, 7, 2099 };
		private static final List<String> MONTHS = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN",
				"JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
		private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

		private BitSet[] values;

		CronTrigger(String cron) {
			String[] fields = cron.trim().split("\\s+");
			if (fields.length != 6 && fields.length != 7) {
				throw new IllegalArgumentException("cron [" + cron + "] needs 6 or 7 fields");
			}
			// With six fields the year is never checked.
			values = new BitSet[fields.length];
			for (int i = 0; i < fields.length; i++) {
				try {
					values[i] = parse(fields[i], i);
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("cron [" + cron + "] bad field [" + fields[i] + "]");
				}
			}
		}

		/**
		 * True when the current second matches.
		 */
		public boolean isExecuteNow() {
			return isExecute(new Date());
		}

		boolean isExecute(Date time) {
			Calendar c = Calendar.getInstance();
			c.setTime(time);
			for (int i = 0; i < values.length; i++) {
				// Calendar.MONTH counts from 0, so 1 is added to match 1 to 12.
				int v = c.get(FIELDS[i]) + (FIELDS[i] == Calendar.MONTH ? 1 : 0);
				if (!values[i].get(v)) {
					return false;
				}
			}
			return true;
		}

		private static BitSet parse(String field, int i) {
			BitSet set = new BitSet();
			// -1 keeps empty items, so "1,,2" fails instead of being read as "1,2".
			for (String item : field.split(",", -1)) {
				String range = item;
				int step = 1;
				int slash = item.indexOf('/');
				if (slash >= 0) {
					range = item.substring(0, slash);
					step = Integer.parseInt(item.substring(slash + 1));
				}
				int from;
				int to;
				// && binds tighter than ||. ? counts as "any" only in dayOfMonth and dayOfWeek.
				if (range.equals("*") || range.equals("?") && (i == 3 || i == 5)) {
					from = MIN[i];
					to = MAX[i];
				} else {
					int dash = range.indexOf('-');
					from = value(dash < 0 ? range : range.substring(0, dash), i);
					// a/s runs from a to the field's end
					to = dash >= 0 ? value(range.substring(dash + 1), i) : slash >= 0 ? MAX[i] : from;
				}
				if (from < MIN[i] || to > MAX[i] || from > to || step < 1) {
					throw new IllegalArgumentException(item);
				}
				// Example: 5/15 in seconds sets 5, 20, 35 and 50.
				for (int v = from; v <= to; v += step) {
					set.set(v);
				}
			}
			return set;
		}

		private static int value(String s, int i) {
			List<String> names = i == 4 ? MONTHS : i == 5 ? DAYS : null;
			if (names != null && names.contains(s.toUpperCase())) {
				// Names count from 1: JAN is 1 and SUN is 1.
				return names.indexOf(s.toUpperCase()) + 1;
			}
			return Integer.parseInt(s);
		}
	}
}
