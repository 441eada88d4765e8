/*
 * Produces two outputs for the database selected by dbId: an Excel data dictionary and an SQL dump
 * script. export loads a workbook template stored as hex text, fills the catalogue sheet "目录" with
 * one linked row per base table, and copies the template sheet "Sheet" into a new sheet per table
 * that lists its columns. bak writes each table's create statement, optionally followed by its
 * rows, then the view definitions. Both look up the JdbcTemplate through the application context
 * and take their metadata from an IDbInfo created for it.
 */
package org.hw.sml.manager.support.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.hw.sml.jdbc.CallbackCycle;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.office.excel.tools.POIUtils;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.SmlAppContextUtils;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;

public class DataModelSupportTemplateImpl implements DataModelSupportTemplate {
    /**
     * 链接样式
     *
     * @param wb
     * @return
     */
    private static CellStyle style(HSSFWorkbook wb) {
        // One underlined blue style is built per workbook, and export shares it across every
        // catalogue link cell instead of creating one per row.
        HSSFCellStyle linkStyle = wb.createCellStyle();
        HSSFFont cellFont = wb.createFont();
        cellFont.setUnderline(HSSFFont.U_SINGLE);
        cellFont.setColor(HSSFColor.BLUE.index);
        linkStyle.setFont(cellFont);
        return linkStyle;
    }

    public void export(final String dbId, String tableSqlLike, final OutputStream os) throws Exception {
        IDbInfo dbInfo = DbInfoFactory.create(SmlAppContextUtils.getSqlMarkupAbstractTemplate().getJdbc(dbId));
        // The resource is resolved relative to this class's package; its text is hex, parsed into
        // bytes before POI reads them as an .xls workbook.
        InputStream is = DataModelSupportTemplateImpl.class.getResourceAsStream("tmp-001.txt");
        HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(IOUtils.parseHexStr2Byte(IOUtils.toString(is, "utf8"))));
        HSSFSheet sheet = wb.getSheet("目录");

        List<Map<String, Object>> tables = dbInfo.getTables(tableSqlLike);
        // Starts at 1 so the template's row 0 is kept; the same value is also written as the
        // serial number in column 0.
        int rownum = 1;
        CellStyle cs = style(wb);
        for (Map<String, Object> table : tables) {
            // Only types "BASE TABLE" and "TABLE" get a catalogue row and a sheet; views and all
            // other types are skipped.
            if (!MapUtils.getString(table, "type").equals("BASE TABLE") && !MapUtils.getString(table, "type").equals("TABLE")) {
                continue;
            }
            Row row = sheet.createRow(rownum);
            String tableName = MapUtils.getString(table, "id");
            Hyperlink hyperlink = new HSSFHyperlink(Hyperlink.LINK_DOCUMENT) {
            };
            // Targets cell A2 of the sheet named after the table, which is created further down in
            // the same iteration.
            hyperlink.setAddress(new StringBuilder("#").append(tableName).append("!A2").toString());


            String comments = MapUtils.getString(table, "name", "");
            row.createCell(0).setCellValue(rownum);
            Cell cell = row.createCell(1);
            cell.setCellValue(tableName);
            cell.setHyperlink(hyperlink);
            cell.setCellStyle(cs);
            String namet = comments, descrt = "", sourcet = "";

            //表
            if (comments.contains("：【") && comments.contains("】")) {
                descrt = RegexUtils.subString(comments, "【", "】");
                namet = comments.split("：【")[0];
                sourcet = RegexUtils.subString(comments, "数据来源:", ";");
            }

            row.createCell(2).setCellValue(namet);
            row.createCell(3).setCellValue(descrt);
            row.createCell(4).setCellValue(sourcet);

            // Incremented before the back link is built, so "#目录!B" + rownum names this table's
            // catalogue row: the first table is written to row index 1, rownum becomes 2, and
            // Excel row 2 is that same row.
            rownum++;
            HSSFSheet st = wb.createSheet(tableName);

            HSSFSheet oriSheet = wb.getSheet("Sheet");
            // The copy must contain row 1 from the template, because getRow(1) is used without a
            // null check to fill the table's header fields.
            POIUtils.copySheet(wb, oriSheet, st, true);
            Row rows = st.getRow(1);
            rows.createCell(0).setCellValue(tableName);
            rows.createCell(1).setCellValue(namet);
            rows.createCell(2).setCellValue(descrt);
            rows.createCell(5).setCellValue(sourcet);
            Cell sycell = rows.createCell(6);
            sycell.setCellValue("返回目录");
            Hyperlink syhyperlink = new HSSFHyperlink(Hyperlink.LINK_DOCUMENT) {
            };
            syhyperlink.setAddress(new StringBuilder("#目录!B").append(rownum).toString());
            sycell.setHyperlink(syhyperlink);

            List<Map<String, Object>> columns = dbInfo.getColumns(tableName);
            // Column rows start at index 3, below the header rows copied from the template.
            int rtrow = 3;
            for (Map<String, Object> cl : columns) {
                Row rt = st.createRow(rtrow++);
                rt.createCell(0).setCellValue(MapUtils.getString(cl, "id"));

                String name = MapUtils.getString(cl, "name", ""), descr = "";
                // Column comments are split with the same "：【...】" rule as table comments, but no
                // source is taken from them.
                if (name.contains("：【") && name.contains("】")) {
                    descr = RegexUtils.subString(name, "【", "】");
                    name = name.split("：【")[0];
                }
                rt.createCell(1).setCellValue(name);

                rt.createCell(2).setCellValue(MapUtils.getString(cl, "type"));
                rt.createCell(3).setCellValue(MapUtils.getString(cl, "default_value"));
                rt.createCell(4).setCellValue(MapUtils.getString(cl, "constraint_type"));
                rt.createCell(5).setCellValue(MapUtils.getString(cl, "nullable"));
                rt.createCell(6).setCellValue(descr);
            }
        }

        // The template is removed only after the loop, because every iteration copies from
        // "Sheet".
        wb.removeSheetAt(wb.getSheetIndex("Sheet"));

        // Makes the workbook open on the catalogue sheet.
        wb.setActiveSheet(wb.getSheetIndex("目录"));

        // The stream is written but not closed here; the caller keeps ownership of it.
        wb.write(os);
    }

    /**
     * 数据库备份
     *
     * @param tableSqlLike   表的搜索sql
     * @param isRecord       是否sql记录
     * @param os
     * @throws Exception
     */
    public void bak(final String dbId, String tableSqlLike, final boolean isRecord, final OutputStream os) throws Exception {
        final JdbcTemplate jt = SmlAppContextUtils.getSqlMarkupAbstractTemplate().getJdbc(dbId);
        final String dbType = SmlAppContextUtils.getSqlMarkupAbstractTemplate().getDbType(dbId).name();
        final IDbInfo dbInfo = DbInfoFactory.create(jt);

        List<Map<String, Object>> tables = dbInfo.getTables(tableSqlLike);
        List<Map<String, Object>> views = MapUtils.newArrayList();
        // Views are only collected in this loop and written after every table, so all view scripts
        // come at the end of the dump.
        for (Map<String, Object> table : tables) {
            if (table.get("type").equals("VIEW")) {
                views.add(table);
                continue;
            }
            if (table.get("type").equals("BASE TABLE") || table.get("type").equals("TABLE")) {
                final String tableName = table.get("id").toString();
                LoggerHelper.getLogger().debug(getClass(), String.format("dbType[%s] tableName[%s] starting...", dbType, tableName));
                // For each table, the pre-text and then the create statement ending in ";\n" are
                // written and flushed. getBytes uses the platform default charset.
                os.write(dbInfo.createTablePre(tableName).getBytes());
                os.write((dbInfo.showCreateTable(tableName) + ";\n").getBytes());
                os.flush();
                if (isRecord) {
                    // Rows are streamed through the callback rather than loaded into memory; each
                    // row becomes one statement from createRecord, and end() appends
                    // createRecordEnd once the query finishes.
                    jt.queryForCallback("select * from " + tableName, new CallbackCycle() {

                        @Override
                        public void start() {

                        }

                        @Override
                        public void end() {
                            try {
                                os.write(dbInfo.createRecordEnd(tableName).getBytes());
                            } catch (IOException e) {
                                // end() cannot declare IOException, so the write failure is
                                // rethrown unchecked and ends the dump.
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void call(ResultSet rs, int rowNum) throws SQLException {
                            // A row that fails to render or write stops the dump with the error.
                            try {
                                os.write((dbInfo.createRecord(tableName, rs) + ";\n").getBytes());
                            } catch (Exception e) {
                                throw new SQLException(e);
                            }
                            // Flushes every 10000 rows to bound buffered output; a failed flush
                            // stops the dump with the error.
                            if (rowNum % 10000 == 0) {
                                try {
                                    os.flush();
                                } catch (IOException e) {
                                    throw new SQLException(e);
                                }
                            }
                        }
                    });
                }
                LoggerHelper.getLogger().debug(getClass(), String.format("dbType[%s] tableName[%s] end!", dbType, tableName));
            }
        }

        // Each view gets its pre-text and then its definition ending in ";\n"; nothing is flushed
        // here, so the caller must flush or close the stream.
        for (Map<String, Object> view : views) {
            String viewName = view.get("id").toString();
            os.write(dbInfo.showCreateViewPre(viewName).getBytes());
            os.write((dbInfo.showCreateView(viewName) + ";\n").getBytes());
        }
    }
}
