package org.hw.sml.manager.support.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CronTriggersTest {

	private CronTriggers triggers = new CronTriggers();

	private static Date at(int year, int month, int day, int hour, int minute, int second) {
		// Takes months as 1-12 and converts them to Calendar's 0-based months.
		return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
	}

	private boolean matches(String cron, Date time) {
		return triggers.getCronTrigger(cron).isExecute(time);
	}

	/**
	 * An Iptables allow-times window: 8:00-19:59, Monday to Thursday (1 = Sunday).
	 */
	@Test
	public void allowTimesWindow() {
		// Fields are second, minute, hour, day of month, month and day of week. "?" leaves day of
		// month open.
		String window = "* * 8-19 ? * 2-5";
		// 2024-01-01 is a Monday and 01-04 a Thursday. 01-05 is a Friday and 2023-12-31 a Sunday.
		assertTrue(matches(window, at(2024, 1, 1, 8, 0, 0)));
		assertTrue(matches(window, at(2024, 1, 4, 19, 59, 59)));
		assertFalse(matches(window, at(2024, 1, 1, 20, 0, 0)));
		assertFalse(matches(window, at(2024, 1, 5, 10, 0, 0)));
		assertFalse(matches(window, at(2023, 12, 31, 10, 0, 0)));

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertTrue(triggers.getCronTrigger("* * * ? * *").isExecuteNow());
		// (hour + 1) % 24 wraps 23 to 0, so this hour never matches now.
		assertFalse(triggers.getCronTrigger("* * " + (hour + 1) % 24 + " ? * *").isExecuteNow());
	}

	@Test
	public void listsStepsAndNames() {
		// Every 15 s in minutes 5 and 10, February to March, on Mondays. Names ignore case.
		// 2024-02-05 and 03-04 are Mondays, and 02-06 is a Tuesday.
		String cron = "*/15 5,10 * ? feb-MAR MON";
		assertTrue(matches(cron, at(2024, 2, 5, 0, 5, 30)));
		assertTrue(matches(cron, at(2024, 3, 4, 23, 10, 45)));
		assertFalse(matches(cron, at(2024, 2, 5, 0, 5, 31)));
		assertFalse(matches(cron, at(2024, 2, 5, 0, 7, 30)));
		assertFalse(matches(cron, at(2024, 1, 1, 0, 5, 30)));
		assertFalse(matches(cron, at(2024, 2, 6, 0, 5, 30)));

		// 10-20/5 means 10, 15 and 20.
		assertTrue(matches("10-20/5 * * * * ?", at(2024, 1, 1, 0, 0, 20)));
		assertFalse(matches("10-20/5 * * * * ?", at(2024, 1, 1, 0, 0, 17)));
		// 50/5 means 50 and 55 only. It does not wrap past 59.
		assertTrue(matches("50/5 * * * * ?", at(2024, 1, 1, 0, 0, 55)));
		assertFalse(matches("50/5 * * * * ?", at(2024, 1, 1, 0, 0, 5)));
		// An optional seventh field gives the year.
		assertTrue(matches("0 0 0 1 1 ? 2024", at(2024, 1, 1, 0, 0, 0)));
		assertFalse(matches("0 0 0 1 1 ? 2024", at(2025, 1, 1, 0, 0, 0)));
	}

	@Test
	public void invalidExpressionsRejected() {
		// The rejects are: too few fields and too many, 60 out of range, "?" in seconds, a
		// reversed range, step 0, L and # unsupported, an empty list item, and an unknown name.
		String[] bad = { "* * *", "* * * * * * * *", "60 * * * * ?", "? * * * * *", "5-1 * * * * ?",
				"*/0 * * * * ?", "* * * L * ?", "* * * ? * 2#1", "1,,2 * * * * ?", "* * * ? XYZ *" };
		for (String cron : bad) {
			try {
				triggers.getCronTrigger(cron);
				fail(cron);
			} catch (IllegalArgumentException e) {
				// The message must quote the whole expression.
				assertTrue(e.getMessage().contains(cron));
			}
		}
	}
}
