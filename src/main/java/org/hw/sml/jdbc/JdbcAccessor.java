package org.hw.sml.jdbc;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

/**
 * Holds the data source and reads column names and values.
 */
public abstract class JdbcAccessor {
	protected DataSource dataSource;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * the column label, or the column name when the label is empty
	 */
	public static String lookupColumnName(ResultSetMetaData md, int index) throws SQLException {
		// The label carries an AS alias; a null or empty label falls back to the column name.
		String name = md.getColumnLabel(index);
		return name == null || name.isEmpty() ? md.getColumnName(index) : name;
	}

	/**
	 * the value of the 1-based column: lobs and binary columns as byte[] or String, dates as
	 * Timestamp, else the driver's object; SQL NULL as null
	 */
	public static Object getResultSetValue(ResultSet rs, int index) throws SQLException {
		int type = rs.getMetaData().getColumnType(index);
		Object value;
		// DATE is read with getTimestamp too, so both types come back as Timestamp and keep their
		// time part.
		if (type == Types.DATE || type == Types.TIMESTAMP) {
			value = rs.getTimestamp(index);
		} else if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
			value = rs.getBytes(index);
		} else {
			value = rs.getObject(index);
		}
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			// The whole lob is read into memory; the int cast only holds lengths up to
			// Integer.MAX_VALUE.
			value = blob.getBytes(1, (int) blob.length());
		} else if (value instanceof Clob) {
			Clob clob = (Clob) value;
			value = clob.getSubString(1, (int) clob.length());
		}
		// wasNull refers to the last getter called on rs, so it must come after the reads above.
		return rs.wasNull() ? null : value;
	}
}
