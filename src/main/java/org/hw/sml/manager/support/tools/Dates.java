package org.hw.sml.manager.support.tools;

import java.util.Date;

/**
 * date helpers, also registered as the bean smlDates for expressions
 */
public class Dates {
	/**
	 * whole hours from b to a
	 */
	public static long subHours(Date a, Date b) {
		// Truncates toward zero: 90 minutes gives 1. The result is negative when b is after a.
		return (a.getTime() - b.getTime()) / 3600000L;
	}
}
