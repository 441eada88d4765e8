package org.hw.sml.jdbc;

import java.util.List;
import java.util.Map;

/**
 * JDBC calls over one data source; every SQLException comes out as an unchecked SqlException.
 */
public abstract class JdbcTemplate extends JdbcAccessor {

	/**
	 * A plain Statement with no parameters.
	 */
	public abstract void execute(String sql);

	public abstract void execute(String sql, Object... params);

	/**
	 * Returns the count of affected rows.
	 */
	public abstract int update(String sql, Object... params);

	/**
	 * Each Object[] is one batch entry; the result holds the driver's count per entry.
	 */
	public abstract int[] batchUpdate(String sql, List<Object[]> params);

	/**
	 * one case-insensitive map per row
	 */
	public abstract List<Map<String, Object>> queryForList(String sql, Object... params);

	/**
	 * rows as maps (a Map type), as the first column (a simple type) or as beans (any other type)
	 */
	public abstract <T> List<T> queryForList(String sql, Class<T> type, Object... params);

	/**
	 * the first row converted as queryForList does; null when there is none
	 */
	public abstract <T> T queryForObject(String sql, Class<T> type, Object... params);

	/**
	 * Rows come in result order; the mapper's results are cast to T without a check.
	 */
	public abstract <T> List<T> query(String sql, Object[] params, RowMapper<?> rowMapper);

	/**
	 * Same as the params form, with no parameters bound.
	 */
	public abstract void queryForCallback(String sql, Callback callback);

	/**
	 * runs the query and hands each row to the callback (start and end for a CallbackCycle); a null
	 * callback ignores the rows
	 */
	public abstract void queryForCallback(String sql, Object[] params, Callback callback);
}
