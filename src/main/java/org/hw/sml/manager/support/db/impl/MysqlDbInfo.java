package org.hw.sml.manager.support.db.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.JdbcAccessor;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;

/**
 * MySQL/MariaDB metadata of the current schema (database()).
 */
public class MysqlDbInfo extends AbstractDbInfo {

	/**
	 * isPartition is 'partitioned' or null. Table reads any non-empty value as partitioned.
	 */
	public static final String sqlForTable = "select t1.table_name as id,t1.table_comment as name,t1.table_type as type,case when t1.create_options like '%partitioned%' then 'partitioned' end as isPartition from information_schema.tables t1 where t1.table_schema=database()";

	// constraint_type lists the unique indexes holding the column, PRIMARY for the primary key
	public static final String sqlForColumn = "select c.column_name as id,c.column_comment as name,c.column_type as type,c.column_default as default_value,c.is_nullable as nullable,"
			+ "(select group_concat(s.index_name order by s.index_name separator ',') from information_schema.statistics s where s.table_schema=c.table_schema and s.table_name=c.table_name and s.column_name=c.column_name and s.non_unique=0) as constraint_type"
			+ " from information_schema.columns c where c.table_schema=database() and c.table_name=? order by c.ordinal_position";

	@Override
	public <T> List<T> tables(String tableSqlLike, Class<T> t) {
		// tableSqlLike is put into the where clause as raw SQL inside brackets. An empty value
		// becomes 1=1, so every table of the schema is returned.
		if (SmlTools.isEmpty(tableSqlLike)) {
			tableSqlLike = "1=1";
		}
		return jt.queryForList(new StringBuilder(sqlForTable).append(" and (").append(tableSqlLike).append(") order by t1.table_name").toString(), t);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> columns(String tableName, Class<T> t) {
		List<T> result = MapUtils.newArrayList();
		for (Map<String, Object> row : jt.queryForList(sqlForColumn, tableName)) {
			// The default is normalised before the row becomes a map or bean, so both forms carry
			// the same value.
			row.put("default_value", defaultValue((String) row.get("default_value")));
			result.add(Map.class.isAssignableFrom(t) ? (T) row : ClassUtil.mapToBean(row, t));
		}
		return result;
	}

	/**
	 * MariaDB (10.2.7 on) reports a missing default as the text NULL and a text default quoted.
	 */
	private static String defaultValue(String dv) {
		// Examples: NULL becomes null and 'it''s' becomes it's. A lone ' is not treated as quoted
		// because of the length check.
		if (dv == null || dv.equals("NULL")) {
			return null;
		}
		if (dv.length() > 1 && dv.startsWith("'") && dv.endsWith("'")) {
			return dv.substring(1, dv.length() - 1).replace("''", "'");
		}
		return dv;
	}

	private static String quote(String name) {
		// Backticks in a name are doubled, e.g. a`b becomes `a``b`.
		return new StringBuilder("`").append(name.replace("`", "``")).append("`").toString();
	}

	private String showCreate(String type, String name, String label) {
		List<Map<String, Object>> rows = jt.queryForList(new StringBuilder("show create ").append(type).append(" ").append(quote(name)).toString());
		// Gives null when no row comes back. Otherwise it returns the column named by label, such
		// as Create Table.
		return rows.isEmpty() ? null : String.valueOf(rows.get(0).get(label));
	}

	@Override
	public String showCreateTable(String tableName) {
		return showCreate("table", tableName, "Create Table");
	}

	@Override
	public String createTablePre(String tableName) {
		return new StringBuilder("-- ----------------------------\n-- Table structure for ").append(tableName).append("\n-- ----------------------------\n").toString();
	}

	@Override
	public String createTableRecordPre(String tableName) {
		return new StringBuilder("-- ----------------------------\n-- Records of ").append(tableName).append("\n-- ----------------------------\n").toString();
	}

	@Override
	public String createRecord(String tableName, ResultSet rs) throws SQLException {
		// Values are listed without column names, so they must follow the table's column order.
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(quote(tableName)).append(" VALUES(");
		int length = rs.getMetaData().getColumnCount();
		for (int i = 1; i <= length; i++) {
			if (i > 1) {
				sb.append(",");
			}
			sb.append(handlerRecord(JdbcAccessor.getResultSetValue(rs, i)));
		}
		return sb.append(")").toString();
	}

	private Object handlerRecord(Object object) {
		if (object == null) {
			// SQL NULL is written as the bare word null.
			return "null";
		}
		if (ClassUtil.isString(object.getClass())) {
			return new StringBuilder("'").append(buildRecordString(object.toString())).append("'").toString();
		} else if (ClassUtil.isDate(object.getClass())) {
			// A new format is made per value because SimpleDateFormat is not thread-safe.
			// Milliseconds are dropped.
			return new StringBuilder("'").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) object)).append("'").toString();
		} else if (object instanceof byte[]) {
			byte[] bs = (byte[]) object;
			// Bytes become a hex literal, e.g. 0x0aff. An empty array becomes '' because 0x alone
			// is not a literal.
			return bs.length == 0 ? "''" : new StringBuilder("0x").append(IOUtils.parseByte2HexStr(bs)).toString();
		}
		// Numbers and other values are written through their toString, unquoted.
		return object;
	}

	/**
	 * Escapes text for a '...' literal: quotes are doubled, backslashes doubled.
	 */
	public static String buildRecordString(String s) {
		// Example: a\'b becomes a\\''b.
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String createRecordEnd(String tableName) {
		return new StringBuilder("-- -table [").append(tableName).append("] record end ;\n").toString();
	}

	@Override
	public String showCreateViewPre(String viewName) {
		return "";
	}

	@Override
	public String showCreateView(String viewName) {
		return showCreate("view", viewName, "Create View");
	}

	@Override
	public void comment(String tableName, String columnName, String comment) {
		// An empty comment runs no statement.
		if (SmlTools.isEmpty(comment)) {
			return;
		}
		StringBuilder sql = new StringBuilder("alter table ").append(quote(tableName));
		if (SmlTools.isNotEmpty(columnName)) {
			Map<String, Object> column = null;
			// If names differ only by case, the last matching column wins.
			for (Map<String, Object> c : getColumns(tableName)) {
				if (columnName.equalsIgnoreCase(String.valueOf(c.get("id")))) {
					column = c;
				}
			}
			if (column == null) {
				throw new IllegalArgumentException(tableName + "." + columnName + " not exists!");
			}
			// MODIFY COLUMN replaces the whole definition. The stored type, not-null flag and
			// default are restated so that only the comment changes.
			sql.append(" modify column ").append(quote(String.valueOf(column.get("id")))).append(" ").append(column.get("type"));
			if ("NO".equals(column.get("nullable"))) {
				sql.append(" not null");
			}
			if (column.get("default_value") != null) {
				// The default is always written quoted as text.
				sql.append(" default '").append(buildRecordString(column.get("default_value").toString())).append("'");
			}
		}
		// Without a column name, the comment is set on the table itself.
		sql.append(" comment '").append(buildRecordString(comment)).append("'");
		LoggerHelper.getLogger().debug(getClass(), sql.toString());
		jt.execute(sql.toString());
	}

	@Override
	public String getFunctionSql() {
		return "select routine_name from information_schema.routines where routine_schema=database() and upper(routine_type)=upper(?)";
	}

	@Override
	public String showFunction(String type, String name) {
		// Any type other than procedure, in any case, is read as a function.
		return showCreate(type.toLowerCase().equals("procedure") ? "procedure" : "function", name, type.toLowerCase().equals("procedure") ? "Create Procedure" : "Create Function");
	}

	@Override
	public Map<String, String> findSpByTables(String[] tables) {
		// Starting from 1=0 lets each table add one or-term. An empty array matches no procedure.
		StringBuilder sql = new StringBuilder("select routine_name as name,routine_definition as text from information_schema.routines where routine_schema=database() and routine_type='PROCEDURE' and (1=0");
		Object[] params = new Object[tables.length];
		for (int i = 0; i < tables.length; i++) {
			sql.append(" or upper(routine_definition) like upper(?)");
			// \, % and _ are escaped so the name matches literally under LIKE, e.g. t_a becomes
			// %t\_a%.
			params[i] = new StringBuilder("%").append(tables[i].replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")).append("%").toString();
		}
		Map<String, String> result = MapUtils.newHashMap();
		for (Map<String, Object> row : jt.queryForList(sql.append(")").toString(), params)) {
			result.put(String.valueOf(row.get("name")), String.valueOf(row.get("text")));
		}
		return result;
	}
}
