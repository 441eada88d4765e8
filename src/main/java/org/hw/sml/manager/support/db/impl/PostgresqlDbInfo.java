/*
 * Serves PostgreSQL metadata for the connected user: table listings from pg_tables and pg_class,
 * column details from pg_attribute, and a CREATE TABLE script assembled from those columns plus
 * the primary key read from pg_index. Table and column comments are written with comment on
 * statements. The record-export, view and function methods return empty strings, null or an empty
 * map, so they produce no output.
 */
package org.hw.sml.manager.support.db.impl;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Strings;

public class PostgresqlDbInfo extends AbstractDbInfo {

	@Override
	public <T> List<T> tables(String tableSqlLike, Class<T> t) {
		if (SmlTools.isEmpty(tableSqlLike)) {
			tableSqlLike = "1=1";
		}
		// Tables in pg_catalog and information_schema and tables owned by other users are left
		// out; the caller's filter is wrapped in parentheses so an or inside it cannot widen those
		// rules.
		String sql = new StringBuilder(
				"select t1.tablename as id,cast(obj_description(t2.oid,'pg_class') as varchar) as name,'BASE TABLE' as type from pg_tables t1,pg_class t2 where t1.schemaname not in('pg_catalog','information_schema') and t1.tablename=t2.relname and t1.tableowner=user and (")
				.append(tableSqlLike).append(")").toString();
		return jt.queryForList(sql, t);
	}

	@Override
	public <T> List<T> columns(String tableName, Class<T> t) {
		// The table name is bound twice, once for the default-value subquery and once for the main
		// query; attnum > 0 skips system columns, and rows whose formatted type is '-' are
		// dropped.
		String sql = "select a.attname as id, format_type(a.atttypid, a.atttypmod) as type, case when a.attnotnull then 'NO' else 'YES' end as \"nullable\", d.adsrc as default_value, col_description(a.attrelid, a.attnum) as name from pg_class c, pg_attribute a left join (select a.attname, pg_get_expr(ad.adbin, ad.adrelid) as adsrc from pg_class c, pg_attribute a, pg_attrdef ad where relname =? and ad.adrelid = c.oid and adnum = a.attnum and attrelid = c.oid) as d on a.attname = d.attname where c.relname = ? and a.attrelid = c.oid and format_type(a.atttypid, a.atttypmod)<>'-' and a.attnum > 0";
		return jt.queryForList(sql, t, new Object[] { tableName, tableName });
	}

	@Override
	public String showCreateTable(String tableName) {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder("create table ").append(tableName)
				.append("(\n").toString());
		// Each column becomes one line such as name character varying(20) default 'x' not null,
		// ending in a comma and a newline.
		for (Map<String, Object> column : getColumns(tableName)) {
			sb.append(column.get("id")).append(" ").append(column.get("type"));
			if (column.get("default_value") != null) {
				sb.append(" default ").append(column.get("default_value"));
			}
			sb.append("NO".equals(column.get("nullable")) ? " not null,\n" : ",\n");
		}
		// cast(? as regclass) resolves the table name to its oid, and the indkey match collects
		// every column of the primary key index.
		List<String> pks = jt.queryForList("select a.attname from pg_index i, pg_attribute a where i.indrelid=cast(? as regclass) and i.indisprimary and a.attrelid=i.indrelid and a.attnum=any(i.indkey)", String.class, tableName);
		if (!pks.isEmpty()) {
			sb.append("primary key (").append(Strings.join(pks.toArray(new String[0]), ",")).append("),\n");
		}
		// Removes the last comma and newline, whether from a column or the primary key line,
		// before closing the statement.
		return sb.delete(sb.length() - 2, sb.length()).append("\n)").toString();
	}

	@Override
	public String createTablePre(String tableName) {
		return "";
	}

	@Override
	public String createTableRecordPre(String tableName) {
		return "";
	}

	/**
	 * Returns null, so no INSERT text is produced for this database.
	 */
	@Override
	public String createRecord(String tableName, ResultSet rs) throws Exception {
		return null;
	}

	@Override
	public String createRecordEnd(String tableName) {
		return "";
	}

	@Override
	public String showCreateViewPre(String viewName) {
		return "";
	}

	@Override
	public String showCreateView(String viewName) {
		return "";
	}

	@Override
	public void comment(String tableName, String columnName, String comment) {
		if (SmlTools.isEmpty(comment)) {
			return;
		}
		// single quotes are doubled so the comment stays one string literal
		String escaped = comment.replace("'", "''");
		String sql = new StringBuilder("comment on table ").append(tableName)
				.append(" is '").append(escaped).append("'").toString();
		// A non-empty column name switches the statement from the table to that column.
		if (SmlTools.isNotEmpty(columnName)) {
			sql = new StringBuilder("comment on column ").append(tableName)
					.append(".").append(columnName).append(" is '")
					.append(escaped).append("'").toString();
		}
		LoggerHelper.getLogger().debug(getClass(), sql);
		jt.execute(sql);
	}

	@Override
	public List<String> getFunction(String type) {
		return null;
	}

	@Override
	public String showFunction(String type, String name) {
		return null;
	}

	@Override
	public String getFunctionSql() {
		return null;
	}

	@Override
	public Map<String, String> findSpByTables(String[] tables) {
		return MapUtils.newHashMap();
	}

}
