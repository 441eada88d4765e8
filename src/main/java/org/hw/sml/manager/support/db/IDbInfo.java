/*
 * Per-database contract for metadata lookup and script generation; DbInfoFactory chooses the
 * implementation by DbType and calls setJdbcTemplate before returning it. The map forms feed
 * export and bak, with table keys id, name and type and column keys such as default_value,
 * constraint_type and nullable. bak writes createTablePre, showCreateTable, createRecord per row
 * and createRecordEnd in that order.
 */
package org.hw.sml.manager.support.db;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;

public interface IDbInfo {
    void setJdbcTemplate(JdbcTemplate jt);

    List<Map<String, Object>> getTables(String tableSqlLike);

    List<Table> tables(String where);

    List<String> getFunction(String owner);

    String getFunctionSql();

    String showFunction(String owner, String functionName);

    List<Map<String, Object>> getColumns(String tableName);

    List<Column> columns(String tableName);

    String showCreateTable(String tableName);

    String createTablePre(String tableName);

    String createTableRecordPre(String tableName);

    String createRecord(String tableName, ResultSet rs) throws Exception;

    String createRecordEnd(String tableName);

    String showCreateViewPre(String viewName);

    String showCreateView(String viewName);

    void comment(String tableName, String columnName, String comment);

    Map<String, String> findSpByTables(String[] tableName);
}
