package org.hw.sml.manager.support.db.impl;

import java.util.List;
import java.util.Map;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.IDbInfo;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;

/**
 * Common part of the IDbInfo implementations: the map and bean forms of tables and columns
 * come from the two typed queries each database writes.
 */
public abstract class AbstractDbInfo implements IDbInfo {

	protected JdbcTemplate jt;

	public abstract <T> List<T> tables(String tableSqlLike, Class<T> t);

	public abstract <T> List<T> columns(String tableName, Class<T> t);

	public void setJdbcTemplate(JdbcTemplate jt) {
		this.jt = jt;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, Object>> getTables(String tableSqlLike) {
		// This relies on the subclass returning rows as maps when given Map.class. The raw cast
		// converts nothing.
		return (List) tables(tableSqlLike, Map.class);
	}

	/**
	 * where is a SQL condition added to the subclass's table query, not a plain table name.
	 */
	public List<Table> tables(String where) {
		return tables(where, Table.class);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, Object>> getColumns(String tableName) {
		return (List) columns(tableName, Map.class);
	}

	public List<Column> columns(String tableName) {
		return columns(tableName, Column.class);
	}

	/**
	 * type is bound as the only parameter, so getFunctionSql() must hold exactly one placeholder.
	 */
	public List<String> getFunction(String type) {
		return jt.queryForList(getFunctionSql(), String.class, type);
	}

	/**
	 * With newLine, every line ends with \n, the last one too. Without it, the lines are joined
	 * with nothing between them.
	 */
	protected String listToString(List<String> lines, boolean newLine) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line);
			if (newLine) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
