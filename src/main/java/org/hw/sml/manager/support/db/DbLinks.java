package org.hw.sml.manager.support.db;

import java.util.List;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.jdbc.exception.SqlException;
import org.hw.sml.manager.support.db.driver.DataSourceFactory;
import org.hw.sml.manager.support.db.impl.OracleDbInfo;
import org.hw.sml.manager.support.db.jdbc.AbstractCallbackArrayCycle;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.MapUtils;

/**
 * Copies table structure and records from one database to another.
 */
public class DbLinks {
    private JdbcTemplate fromJdbc;
    private JdbcTemplate toJdbc;
    private String fromTableName;
    private String toTableName;
    private boolean synTrunc = false;
    private boolean synDrop = false;
    /**
     * Rows per batchUpdate. A value of 1 makes execute log and skip a failing row instead of
     * aborting, and 0 makes the modulo in call throw ArithmeticException.
     */
    private int batchUpdateSize = 10000;

    private DbLinks() {
    }

    public static DbLinks newDbLinks(JdbcTemplate fromJdbc, JdbcTemplate toJdbc) {
        DbLinks dbLinks = new DbLinks();
        dbLinks.fromJdbc = fromJdbc;
        dbLinks.toJdbc = toJdbc;
        return dbLinks;
    }

    public static DbLinks newDbLinks(String fromUrl, String toUrl) throws Exception {
        // Each URL is turned into its own JdbcTemplate by DataSourceFactory.
        return newDbLinks(DataSourceFactory.createJdbc(fromUrl), DataSourceFactory.createJdbc(toUrl));
    }

    public DbLinks withBatchUpdateSize(int batchUpdateSize) {
        this.batchUpdateSize = batchUpdateSize;
        return this;
    }

    public DbLinks withSynTrunc(boolean synTrunc) {
        this.synTrunc = synTrunc;
        return this;
    }

    public DbLinks withSynDrop(boolean synDrop) {
        this.synDrop = synDrop;
        return this;
    }

    public DbLinks bind(ObjFilter objFilter) {
        this.objFilter = objFilter;
        return this;
    }

    public DbLinks bindEmpObjFilter() {
        return bind(new DbLinks.EmpObjFilter());
    }

    /**
     * Sets both source and target to the same name; synRecordToTable or synRecord(toTableName,
     * sql) can redirect the target afterwards.
     */
    public DbLinks bind(String fromTableName) {
        this.fromTableName = fromTableName;
        this.toTableName = fromTableName;
        return this;
    }

    public int synRecord(String toTableName, String sql) {
        this.toTableName = toTableName;
        return synRecord(sql);
    }

    /**
     * Counts rows accepted for insert in the current run. It is a field because the anonymous
     * callback updates it, and synRecord returns it.
     */
    private int synRecordSize = 0;
    private ObjFilter objFilter;

    /**
     * Rejects rows whose watched columns are all null. Given headers [a, b] and watched [b], the
     * row {1, null} is filtered out and {null, 2} is kept.
     */
    public static class EmpObjFilter implements ObjFilter {
        private List<String> empHeader;

        public EmpObjFilter() {
        }

        public EmpObjFilter(List<String> empHeader) {
            this.empHeader = empHeader;
        }

        @Override
        public boolean isFilter(List<String> headers, Object[] objs) {
            if (SmlTools.isEmpty(empHeader)) {
                // With no list given, the first row's headers are adopted, so every column is
                // watched and only rows that are entirely null are dropped; the adopted list is
                // kept for later rows and runs.
                empHeader = headers;
            }
            for (int i = 0; i < headers.size(); i++) {
                if (empHeader.contains(headers.get(i)) && objs[i] != null) {
                    return false;
                }
            }
            return true;
        }
    }

    public static interface ObjFilter {
        /**
         * Returning true makes synRecord skip the row.
         */
        boolean isFilter(List<String> headers, Object[] objs);
    }

    public int synRecordToTable(String toTableName) {
        this.toTableName = toTableName;
        return synRecord();
    }

    public int synRecord(String sql) {
        // The truncate runs on the target before any row is read, so the target is emptied even if
        // the select later fails.
        if (synTrunc) {
            String truncateSql = new StringBuilder("truncate table ").append(toTableName).toString();
            LoggerHelper.getLogger().debug(getClass(), new StringBuilder("execute [").append(truncateSql).append("]").toString());
            toJdbc.execute(truncateSql);
        }
        fromJdbc.queryForCallback(sql, new AbstractCallbackArrayCycle() {
            // headers, used below, comes from AbstractCallbackArrayCycle and names the columns of
            // the streamed result.
            List<Object[]> objs;

            @Override
            public void start() {
                objs = MapUtils.newArrayList();
                // Resets the counter, so the value returned covers only this run.
                synRecordSize = 0;
            }

            @Override
            public void end() {
                // Inserts the final partial batch. With a batch size of 10000 and 25000 accepted
                // rows, inserts happen at 10000 and 20000 in call and for the last 5000 here.
                execute();
            }

            @Override
            public void call(Object[] obj, int index) {
                if (objFilter != null) {
                    if (objFilter.isFilter(headers, obj)) {
                        return;
                    }
                }
                synRecordSize++;
                objs.add(obj);
                if (synRecordSize % batchUpdateSize == 0) {
                    execute();
                }
            }

            public void execute() {
                if (objs.size() > 0) {
                    try {
                        toJdbc.batchUpdate(buildInsertSql(toTableName, headers), objs);
                    } catch (SqlException e) {
                        // With batches larger than 1 the error propagates and stops the copy. With
                        // a batch size of 1 the failed row is removed from the count, logged by
                        // its first column value, and copying continues.
                        if (batchUpdateSize > 1) {
                            throw e;
                        }
                        synRecordSize--;
                        LoggerHelper.getLogger().error(getClass(), new StringBuilder("\t\terror for[").append(objs.get(0)[0]).append("] error[").append(e.getMessage()).append("]").toString());
                    }
                    LoggerHelper.getLogger().debug(getClass(), new StringBuilder("syn to ").append(toTableName).append(" total-->").append(synRecordSize).toString());
                    // Cleared after a success or a tolerated failure, so no row is sent twice.
                    objs.clear();
                }
            }
        });
        return synRecordSize;
    }

    public int synRecord() {
        return synRecord(new StringBuilder("select * from ").append(fromTableName).toString());
    }

    public JdbcTemplate getFromJdbc() {
        return fromJdbc;
    }

    public JdbcTemplate getToJdbc() {
        return toJdbc;
    }

    /**
     * For table t with headers [id, name] this gives "insert into t(id,name) values(?,?)"; an
     * empty header list makes deleteCharAt(-1) throw.
     */
    public static String buildInsertSql(String tableName, List<String> headers) {
        StringBuilder sb = new StringBuilder("insert into ").append(tableName).append("(");
        StringBuilder preparam = new StringBuilder();
        for (String header : headers) {
            sb.append(header).append(",");
            preparam.append("?").append(",");
        }
        return sb.deleteCharAt(sb.length() - 1).append(") values(").
                append(preparam.deleteCharAt(preparam.length() - 1)).append(")").toString();
    }

    /**
     * 同步表结构
     */
    public void synStructure() {
        // The drop runs on the target using the source name; its failure is only logged, so a
        // missing table does not stop the creation step.
        if (synDrop) {
            String dropSql = new StringBuilder("drop table ").append(fromTableName).toString();
            LoggerHelper.getLogger().debug(getClass(), new StringBuilder("drop [").append(dropSql).append("]").toString());
            try {
                toJdbc.execute(dropSql);
            } catch (Exception e) {
                LoggerHelper.getLogger().error(getClass(), new StringBuilder("drop [").append(dropSql).append("] error[").append(e.getMessage()).append("]").toString());
            }
        }
        IDbInfo dbInfo = DbInfoFactory.create(fromJdbc);
        IDbInfo toInfo = DbInfoFactory.create(toJdbc);
        // For an Oracle source, the DDL from showCreateTable0 is executed first, then the table
        // comment (null column) and each column comment are applied through the target's IDbInfo.
        // The table is looked up by its upper-cased name, and the first match is used.
        if (dbInfo instanceof OracleDbInfo) {
            OracleDbInfo oracleDbInfo = (OracleDbInfo) dbInfo;
            String showTable = oracleDbInfo.showCreateTable0(fromTableName);
            toJdbc.execute(showTable);
            Table table = oracleDbInfo.tables(new StringBuilder("upper(t1.table_name)='").append(fromTableName.toUpperCase()).append("'").toString()).get(0);
            String tableDescr = table.getName();
            toInfo.comment(fromTableName, null, tableDescr);
            for (Column cl : dbInfo.columns(fromTableName)) {
                toInfo.comment(fromTableName, cl.getId(), cl.getName());
            }
            return;
        }
        // Other sources execute showCreateTable output directly; in every case the created table
        // keeps the source table's name.
        toJdbc.execute(dbInfo.showCreateTable(fromTableName));
    }
}
