package org.hw.sml.jdbc;

/**
 * A callback told when the rows start (after the query ran) and end (also when there was none).
 */
public interface CallbackCycle extends Callback {
	/**
	 * Runs after the query succeeded and before the first row.
	 */
	void start();

	/**
	 * In DefaultJdbcTemplate a throwing row callback means end is not called.
	 */
	void end();
}
