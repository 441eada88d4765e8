/*
 * Reads an Oracle schema's data dictionary for the current user and turns it into table and column
 * listings, DDL scripts, comment statements and INSERT scripts. Listings come from user_tables,
 * user_tab_comments and user_tab_columns, mapped row by row into case-insensitive maps or beans.
 * DDL comes from DBMS_METADATA and is trimmed of schema, tablespace and LOB storage clauses. Every
 * text value placed in generated SQL goes through buildRecordString, which doubles single quotes.
 * Stored procedure source is read from user_source and rebuilt one line at a time.
 */
package org.hw.sml.manager.support.db.impl;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.JdbcAccessor;
import org.hw.sml.jdbc.RowMapper;
import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.hw.sml.model.DbType;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.LinkedCaseInsensitiveMap;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;

public class OracleDbInfo extends AbstractDbInfo {

	/**
	 * The union is wrapped as subquery t1, so a caller's filter can use the aliases or table_name;
	 * views always get isPartition 0 and table type TABLE is renamed to BASE TABLE.
	 */
	public static final String sqlForTable = "select table_name \"id\",comments as \"name\",decode(table_type,'TABLE','BASE TABLE',table_type) \"type\",is_partition as \"isPartition\" from ( select t1.table_name,t2.table_type,t2.comments,case when t3.table_name is null then 0 else 1 end as is_partition from user_tables t1,user_tab_comments t2,USER_PART_TABLES t3 where t1.table_name=t2.table_name and t1.table_name=t3.table_name(+) union select t1.view_name,t2.table_type,t2.comments,0 from user_views t1,user_tab_comments t2 where t1.view_name=t2.table_name ) t1";

	public static final String sqlForColumn = "select ";

	@Override
	public <T> List<T> tables(String tableSqlLike, Class<T> t) {
		// An empty filter becomes 1=1, so every table and view is listed; a filter such as
		// table_name like 'T%' is appended after where as is.
		if (SmlTools.isEmpty(tableSqlLike)) {
			tableSqlLike = "1=1";
		}
		String sql = new StringBuilder(sqlForTable).append(" where ")
				.append(tableSqlLike).append(" order by table_name").toString();
		return jt.queryForList(sql, t);
	}

	@Override
	public <T> List<T> columns(String tableName, Class<T> t) {
		if (Map.class.isAssignableFrom(t)) {
			// Types are rebuilt for display: VARCHAR2 with length 50 gives VARCHAR2(50), NUMBER
			// with precision 10 and scale 2 gives NUMBER(10,2), and a null precision falls back to
			// data_length. Constraints are aggregated per column, for example P:PK_A,U:UK_B, and
			// the outer joins keep columns that have none with a null constraint_type.
			String sql = "select NULLABLE \"nullable\",t1.column_name as \"id\",t2.COMMENTS as \"name\",case when instr(data_type,'CHAR')>0 then data_type||'('||data_length||')' when data_type='NUMBER' THEN 'NUMBER('||NVL(DATA_PRECISION,DATA_LENGTH)||(CASE WHEN DATA_SCALE IS NULL THEN '' ELSE ','||DATA_SCALE END)||')' else data_type end as \"type\",data_default as \"default_value\",t3.constraint_type as \"constraint_type\" "
					+ " from user_tab_columns t1,user_col_comments t2,(select t1.table_name,t2.column_name, listagg(t1.constraint_type || ':' || t2.index_name,',') within group(order by null) as constraint_type "
					+ " from user_constraints t1, user_ind_columns t2 where t1.index_name = t2.index_name and constraint_type in ('U', 'R', 'P') "
					+ " group by t1.table_name,t2.column_name) t3 "
					+ " where t1.table_name=t2.table_name and t1.column_name=t2.column_name and t1.TABLE_NAME=t3.table_name(+) and t1.column_name=t3.column_name(+) and upper(t1.table_name)=upper(?) order by COLUMN_ID  ";
			return jt.query(sql, new Object[] { tableName },
					new RowMapper<Map<String, Object>>() {
						public Map<String, Object> mapRow(ResultSet rs,
								int rowNum) throws SQLException {
							ResultSetMetaData rsmd = rs.getMetaData();
							int columnCount = rsmd.getColumnCount();

							// A case-insensitive map lets callers read ID or id alike.
							Map<String, Object> mapOfColValues = new LinkedCaseInsensitiveMap<Object>();
							for (int i = 1; i <= columnCount; i++) {
								int ct = rsmd.getColumnType(i);
								String key = JdbcAccessor.lookupColumnName(
										rsmd, i);
								Object obj = null;
								// Oracle LONG columns such as data_default arrive as LONGVARCHAR
								// and are read as an ascii stream into a String; if reading fails
								// the value stays null.
								if (ct == Types.LONGVARCHAR) {
									InputStream is = rs.getAsciiStream(i);
									if (is != null) {
										try {
											obj = IOUtils.toString(is);
											IOUtils.safeClose(is);
										} catch (Exception e) {

										}
									}
								} else {
									obj = JdbcAccessor
											.getResultSetValue(rs, i);
								}
								mapOfColValues.put(key, obj);
							}
							return mapOfColValues;
						}
					});
		} else {
			List<T> beans = MapUtils.newArrayList();
			// For any non-Map target the Map query is reused and each row is copied into a bean;
			// rows whose conversion throws are left out.
			for (Map row : columns(tableName, Map.class)) {
				try {
					beans.add(ClassUtil.mapToBean(row, t));
				} catch (Exception e) {
				}
			}
			return beans;
		}
	}

	@Override
	public String showCreateTable(String tableName) {
		StringBuffer sb = new StringBuffer();
		// The table DDL comes first, then one comment statement per column that has a non-empty
		// NAME, each ending in a semicolon and a newline.
		sb.append(showCreateTable0(tableName)).append(";\n");
		for (Map<String, Object> data : getColumns(tableName)) {
			Object name = data.get("NAME");
			if (SmlTools.isNotEmpty(name)) {
				sb.append(getComment(tableName, data.get("ID").toString(),
						name.toString())).append(";\n");
			}
		}
		// Deletes only the final semicolon, so the script still ends with a newline.
		sb.delete(sb.length() - 2, sb.length() - 1);
		return sb.toString();
	}

	public String showCreateTable0(String tableName) {
		String sql = "SELECT DBMS_METADATA.GET_DDL('TABLE',?,user) FROM DUAL";
		// The DDL text returned by DBMS_METADATA is trimmed by replace before it is returned.
		return replace(jt.queryForObject(sql, String.class, tableName));
	}

	@Override
	public String createTablePre(String tableName) {
		StringBuffer sb = new StringBuffer();
		sb.append("-- ----------------------------\n");
		sb.append(new StringBuilder("-- Table structure for ")
				.append(tableName).append("\n").toString());
		sb.append("-- ----------------------------\n");
		return sb.toString();
	}

	@Override
	public String createTableRecordPre(String tableName) {
		StringBuffer sb = new StringBuffer();
		sb.append("-- ----------------------------\n");
		sb.append(new StringBuilder("-- Records of ").append(tableName)
				.append("\n").toString());
		sb.append("-- ----------------------------\n");
		return sb.toString();
	}

	@Override
	public String createRecord(String tableName, ResultSet rs)
			throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder("INSERT INTO ").append(tableName).append(
				" VALUES(").toString());
		// Each column value is rendered by handlerRecord and followed by a comma; the comma after
		// the last value is then removed before the closing parenthesis.
		int length = rs.getMetaData().getColumnCount();
		for (int i = 1; i <= length; i++) {
			sb.append(handlerRecord(DefaultJdbcTemplate
					.getResultSetValue(rs, i)) + ",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String createRecordEnd(String tableName) {
		return new StringBuilder("-- -table [").append(tableName)
				.append("] record end ;\n").toString();
	}

	/**
	 * Renders one value as a SQL literal: null becomes null, O'Neil becomes 'O''Neil', dates use
	 * the Oracle date format from DbTools, byte arrays become 0x plus hex, and other values are
	 * appended as they are.
	 */
	private Object handlerRecord(Object object) {
		if (object == null) {
			return "null";
		}
		if (ClassUtil.isString(object.getClass())) {
			return new StringBuilder("'").append(buildRecordString(object.toString()))
					.append("'").toString();
		} else if (ClassUtil.isDate(object.getClass())) {
			return DbTools.getDateFormat((Date) object, DbType.oracle);
		} else if (object.getClass().isArray()) {
			return new StringBuilder("0x").append(
					IOUtils.parseByte2HexStr((byte[]) object)).toString();
		} else {
			return object;
		}
	}

	/**
	 * Doubles each single quote so the text can sit inside a quoted literal, for example it's
	 * becomes it''s.
	 */
	public static Object buildRecordString(String result) {
		StringBuffer sb = new StringBuffer();
		for (char c : result.toCharArray()) {
			switch (c) {
			case '\'':
				sb.append("''");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	@Override
	public String showCreateViewPre(String viewName) {
		return "";
	}

	@Override
	public String showCreateView(String viewName) {
		String sql = "SELECT DBMS_METADATA.GET_DDL('VIEW',?,user) FROM DUAL";
		return replaceView(jt.queryForObject(sql, String.class, viewName));
	}

	@Override
	public void comment(String tableName, String columnName, String comment) {
		// An empty comment runs no statement.
		if (SmlTools.isEmpty(comment)) {
			return;
		}
		String sql = getComment(tableName, columnName, comment);
		LoggerHelper.getLogger().debug(getClass(), sql);
		jt.execute(sql);
	}

	private String getComment(String tableName, String columnName,
			String comment) {
		// A table comment is built by default; a non-empty column name switches it to comment on
		// column table.column.
		String sql = new StringBuilder("comment on table ").append(tableName)
				.append(" is '").append(buildRecordString(comment)).append("'")
				.toString();
		if (SmlTools.isNotEmpty(columnName)) {
			sql = new StringBuilder("comment on column ").append(tableName)
					.append(".").append(columnName).append(" is '")
					.append(buildRecordString(comment)).append("'").toString();
		}
		return sql;
	}

	private String replace(String tableShow) {
		// Drops the schema prefix after CREATE TABLE and every TABLESPACE clause, including one
		// followed by ENABLE.
		String ddl = tableShow
				.replaceAll("CREATE TABLE \"\\w+\".", "CREATE TABLE ")
				.replaceAll("TABLESPACE \"\\w+\"\\s+ENABLE", "")
				.replaceAll("TABLESPACE \"\\w+\"", "");

		try {
			// Each LOB storage clause is cut from its LOB (...) STORE start through the first
			// DEFAULT)) after it; if any step throws, the DDL as processed so far is returned.
			List<String> strs = RegexUtils.matchGroup(
					"LOB \\(\"\\w+\"\\) STORE", ddl);
			for (String str : strs) {
				int start = ddl.indexOf(str);
				int end = ddl.indexOf("DEFAULT))", start);
				String content = ddl.substring(start, end + "DEFAULT))".length());
				ddl = ddl.replace(content, "");
			}
			return ddl;
		} catch (Exception e) {

		}
		return ddl;
	}

	private String replaceView(String viewShow) {
		// Only the exact CREATE OR REPLACE FORCE EDITIONABLE VIEW header with a quoted schema is
		// rewritten to CREATE VIEW; other forms are returned as they are.
		return viewShow.replaceAll(
				"CREATE OR REPLACE FORCE EDITIONABLE VIEW \"\\w+\".",
				"CREATE VIEW ");
	}

	@Override
	public String showFunction(String type, String funcName) {
		// user_source keeps each source line in order and without the CREATE keyword, so the
		// joined lines are prefixed with create or replace.
		List<String> lines = jt
				.queryForList(
						"select text from user_source where upper(name)=upper(?) order by line",
						String.class, new Object[] { funcName });
		String createStr = listToString(lines, false);
		return new StringBuilder("create or replace ").append(createStr)
				.toString();
	}

	@Override
	public String getFunctionSql() {
		// The bound parameter is the object type, such as PROCEDURE or FUNCTION, compared
		// case-insensitively.
		return "select distinct name from user_source where upper(type)=upper(?)";
	}

	@Override
	public Map<String, String> findSpByTables(String[] tables) {
		StringBuffer sb = new StringBuffer();
		// Builds one LIKE test per table joined by or; tables A and B give upper(text) like
		// upper('%A%') or upper(text) like upper('%B%').
		for (int i = 0; i < tables.length; i++) {
			sb.append(new StringBuilder(" upper(text) like upper('%").append(
					buildRecordString(tables[i])).append("%') ").toString());
			if (i < tables.length - 1) {
				sb.append("or");
			}
		}
		List<Map<String, Object>> datas = jt
				.queryForList(new StringBuilder(
						"select name,text from user_source where name in(select distinct name from user_source where type='PROCEDURE' AND  (")
						.append(sb.toString())
						.append(")) order by line")
						.toString());
		Map<String, String> result = MapUtils.newHashMap();
		// Rows arrive ordered by line, so appending each text to its procedure name rebuilds every
		// matching procedure's full source in order.
		for (Map<String, Object> data : datas) {
			String name = data.get("name").toString();
			if (!result.containsKey(name)) {
				result.put(name, "");
			}
			result.put(name, new StringBuilder(result.get(name)).append(
					data.get("text")).toString());
		}
		return result;
	}
}
