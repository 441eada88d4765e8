package org.hw.sml.jdbc.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hw.sml.jdbc.Callback;
import org.hw.sml.jdbc.CallbackCycle;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.jdbc.RowMapper;
import org.hw.sml.jdbc.exception.SqlException;
import org.hw.sml.jdbc.transaction.TransactionManager;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.LinkedCaseInsensitiveMap;

/**
 * Takes the connection bound to the thread by a TransactionManager, else a new one closed after
 * the call.
 */
public class DefaultJdbcTemplate extends JdbcTemplate {

	/**
	 * One unit of JDBC work on the connection chosen by run.
	 */
	private interface Work<T> {
		T doIn(Connection con) throws SQLException;
	}

	public DefaultJdbcTemplate() {
	}

	public DefaultJdbcTemplate(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	private <T> T run(String sql, Work<T> work) {
		// A connection bound by a TransactionManager over the same data source is used and left
		// open, because its commit and close belong to the transaction.
		Connection bound = TransactionManager.getBoundConnection(dataSource);
		try {
			if (bound != null) return work.doIn(bound);
			Connection con = dataSource.getConnection();
			try {
				return work.doIn(con);
			} finally {
				// Only a connection opened here is closed here.
				con.close();
			}
		} catch (SQLException e) {
			// Example message: sql[select 1] error[driver text]; the SQLException stays the cause.
			throw new SqlException(new StringBuilder("sql[").append(sql).append("] error[").append(e.getMessage()).append("]").toString(), e);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		// null params bind nothing, so the SQL must then have no placeholders.
		if (params == null) return;
		for (int i = 0; i < params.length; i++) {
			Object v = params[i];
			if (v == null) {
				// A null binds as SQL NULL with Types.NULL, since the column type is not known
				// here.
				ps.setNull(i + 1, Types.NULL);
			} else if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
				ps.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()));
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	@Override
	public void execute(final String sql) {
		run(sql, new Work<Object>() {
			public Object doIn(Connection con) throws SQLException {
				try (Statement st = con.createStatement()) {
					st.execute(sql);
				}
				return null;
			}
		});
	}

	@Override
	public void execute(final String sql, final Object... params) {
		run(sql, new Work<Object>() {
			public Object doIn(Connection con) throws SQLException {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					bind(ps, params);
					ps.execute();
				}
				return null;
			}
		});
	}

	@Override
	public int update(final String sql, final Object... params) {
		return run(sql, new Work<Integer>() {
			public Integer doIn(Connection con) throws SQLException {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					bind(ps, params);
					return ps.executeUpdate();
				}
			}
		});
	}

	@Override
	public int[] batchUpdate(final String sql, final List<Object[]> params) {
		return run(sql, new Work<int[]>() {
			public int[] doIn(Connection con) throws SQLException {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					// A null list throws NullPointerException; entries are bound in list order.
					for (Object[] row : params) {
						bind(ps, row);
						ps.addBatch();
					}
					return ps.executeBatch();
				}
			}
		});
	}

	@Override
	public List<Map<String, Object>> queryForList(String sql, Object... params) {
		// A null type makes convertRow return one LinkedCaseInsensitiveMap per row.
		return queryForList(sql, null, params);
	}

	@Override
	public <T> List<T> queryForList(String sql, final Class<T> type, Object... params) {
		return query(sql, params, new RowMapper<T>() {
			public T mapRow(ResultSet rs, int rowNum) throws SQLException {
				return convertRow(rs, type);
			}
		});
	}

	@Override
	public <T> T queryForObject(String sql, Class<T> type, Object... params) {
		List<T> rows = queryForList(sql, type, params);
		// The whole result is read first; every row after the first is discarded.
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> query(String sql, Object[] params, final RowMapper<?> rowMapper) {
		final List<T> result = new ArrayList<T>();
		queryForCallback(sql, params, new Callback() {
			public void call(ResultSet rs, int rowNum) throws SQLException {
				// The cast is unchecked, so the mapper's real type decides what the list holds.
				result.add((T) rowMapper.mapRow(rs, rowNum));
			}
		});
		return result;
	}

	@Override
	public void queryForCallback(String sql, Callback callback) {
		// An empty array binds no parameters.
		queryForCallback(sql, new Object[0], callback);
	}

	@Override
	public void queryForCallback(final String sql, final Object[] params, final Callback callback) {
		run(sql, new Work<Object>() {
			public Object doIn(Connection con) throws SQLException {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					// A hint asking the driver for 1000 rows per round trip.
					ps.setFetchSize(1000);
					bind(ps, params);
					try (ResultSet rs = ps.executeQuery()) {
						// start comes after executeQuery, so a failing query calls neither start
						// nor end.
						if (callback instanceof CallbackCycle) ((CallbackCycle) callback).start();
						for (int i = 0; rs.next(); i++) {
							// A null callback still walks every row.
							if (callback != null) callback.call(rs, i);
						}
						// Not reached when a row callback throws; the result set and statement are
						// still closed.
						if (callback instanceof CallbackCycle) ((CallbackCycle) callback).end();
					}
				}
				return null;
			}
		});
	}

	private static Map<String, Object> rowMap(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		// Column names match in any case; a repeated column name keeps the value of the later
		// column.
		Map<String, Object> row = new LinkedCaseInsensitiveMap<Object>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			row.put(lookupColumnName(md, i), getResultSetValue(rs, i));
		}
		return row;
	}

	@SuppressWarnings("unchecked")
	private static <T> T convertRow(ResultSet rs, Class<T> type) throws SQLException {
		// No type, Object or any Map type gives the whole row as a map.
		if (type == null || Map.class.isAssignableFrom(type) || type == Object.class) return (T) rowMap(rs);
		// A simple type reads only the first column; the other columns are ignored.
		if (isSimple(type)) return (T) convertValue(getResultSetValue(rs, 1), type);
		// Any other type is built from the row map.
		return ClassUtil.mapToBean(rowMap(rs), type);
	}

	private static boolean isSimple(Class<?> type) {
		// byte[] counts as simple so a binary column maps straight to its bytes.
		return type.isPrimitive() || ClassUtil.isString(type) || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == Character.class || ClassUtil.isDate(type) || type == byte[].class;
	}

	/**
	 * null stays null even for a primitive type.
	 */
	private static Object convertValue(Object v, Class<?> type) {
		if (v == null) return null;
		Class<?> boxed = ClassUtil.wrap(type);
		// A value already of the wanted type is returned unchanged.
		if (boxed.isInstance(v)) return v;
		// byte[] becomes text in the platform default charset.
		if (ClassUtil.isString(type)) return v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v);
		// Narrowing truncates: 3.9 as Integer gives 3, 300 as Byte gives 44. Other Number targets
		// such as BigDecimal fall through to the string conversion.
		if (v instanceof Number && Number.class.isAssignableFrom(boxed)) {
			Number n = (Number) v;
			if (boxed == Integer.class) return n.intValue();
			if (boxed == Long.class) return n.longValue();
			if (boxed == Double.class) return n.doubleValue();
			if (boxed == Float.class) return n.floatValue();
			if (boxed == Short.class) return n.shortValue();
			if (boxed == Byte.class) return n.byteValue();
		}
		// Reached when v is not already of the type, e.g. a Timestamp asked for as java.sql.Date;
		// the milliseconds are kept.
		if (v instanceof Date && ClassUtil.isDate(type)) {
			long t = ((Date) v).getTime();
			if (type == java.sql.Date.class) return new java.sql.Date(t);
			if (type == java.sql.Time.class) return new java.sql.Time(t);
			return new Timestamp(t);
		}
		// true becomes 1 and false 0, so a Boolean column can be read into a numeric type.
		if (v instanceof Boolean && Number.class.isAssignableFrom(boxed)) v = ((Boolean) v) ? 1 : 0;
		// Everything else is converted from its string form.
		return ClassUtil.convertValueToRequiredType(String.valueOf(v), type);
	}
}
