package org.hw.sml.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills headers with the column labels before the first row, then hands each row to callProxy.
 */
public abstract class AbstractCallbackCycle implements CallbackCycle {
	protected List<String> headers;

	/**
	 * start and end do nothing by default; subclasses override as needed.
	 */
	public void start() {
	}

	public void end() {
	}

	public void call(ResultSet rs, int rowNum) throws SQLException {
		// Labels are read once, on the first row; an empty result leaves headers null.
		if (headers == null) {
			ResultSetMetaData md = rs.getMetaData();
			headers = new ArrayList<String>();
			// JDBC numbers columns from 1.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				headers.add(JdbcAccessor.lookupColumnName(md, i));
			}
		}
		callProxy(rs, rowNum);
	}

	public abstract void callProxy(ResultSet rs, int rowNum) throws SQLException;

	protected Object getResultSetValue(ResultSet rs, int index) throws SQLException {
		return JdbcAccessor.getResultSetValue(rs, index);
	}
}
