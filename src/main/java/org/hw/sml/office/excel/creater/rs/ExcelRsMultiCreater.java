/*
 * Writes one workbook with a sheet per MultiSheet to the inherited output stream, using HSSF for
 * xls and otherwise a streaming SXSSF workbook. Each sheet gets optional title and creator rows, a
 * header from createHeader, then data rows. Those rows come from the sheet's "datas" list in
 * extInfos or, when that list is absent, from its SQL through a row callback, and both paths
 * format cells the same way. The stream is closed after all sheets are written, and SXSSF
 * temporary files are then removed for xlsx.
 */
package org.hw.sml.office.excel.creater.rs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.hw.sml.jdbc.AbstractCallbackCycle;
import org.hw.sml.office.excel.ExcelBase;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;

/** 根据结果集创建多个Sheet Excel
 * @ClassName: ExcelRsMultiCreater
 *
 */
public class ExcelRsMultiCreater extends ExcelRsBaseCreator {

	@Override
	public void execute() throws Exception {
		Workbook workbook = null;
		if (this.getType().equals(ExcelBase.Type.xls)) {
			workbook = new HSSFWorkbook();
		} else{
			// SXSSF keeps only a window of rows in memory and flushes the rest to temporary files,
			// which this setting compresses.
			workbook = new SXSSFWorkbook();
			((SXSSFWorkbook)workbook).setCompressTempFiles(true);
		}
	
		for (final MultiSheet multiSheet : multiSheets) {
			// This is replaced for each sheet, so each sheet uses its own entry, or null when it
			// has none.
			this.fieldColorInfo = (Map<String, String[]>) multiSheet.getExtInfos().get("fieldColorInfo");
			Sheet sheet = workbook.createSheet(multiSheet.getName());
			sheet.setDefaultColumnWidth(10); 
			// Widths are set only when the head and property counts match, at 500 units per header
			// character; a four-character header gets 2000, where a POI unit is 1/256 of a
			// character.
			if(multiSheet.getHeadNames().length == multiSheet.getPropertyNames().length){ 				
				for(int i = 0; i< multiSheet.getHeadNames().length; i++){ 					
					sheet.setColumnWidth(i, (multiSheet.getHeadNames()[i].length()) * 100 * 5);
				} 			
			} 
			final Map<String,Integer> map = MapUtils.newHashMap();
			int first = 0;
			if(multiSheet.getHeadTitle() != null){
				Row row = sheet.createRow(first);
				row.setHeightInPoints(30);
				Cell cell = row.createCell(0);
				cell.setCellValue(multiSheet.getHeadTitle());
				// Merges the title across every header column, for example columns 0 to 4 when
				// there are five headers.
				sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, multiSheet.getHeadNames().length - 1));
				cell.setCellStyle(getStyle(workbook, "title"));
				first++;
			}
			//是否输出创建者
			if(this.creator != null){
				Row creatorRow = sheet.createRow(first);
				Cell ct1 = creatorRow.createCell(0);
				ct1.setCellValue("创建者:");
				ct1.setCellStyle(getStyle(workbook,"title_sub1"));

				Cell ct2 = creatorRow.createCell(1);
				ct2.setCellValue(creator);
				ct2.setCellStyle(getStyle(workbook, "title_sub2"));

				Cell ct3 = creatorRow.createCell(2);
				ct3.setCellValue("创建时间:");
				ct3.setCellStyle(getStyle(workbook, "title_sub1"));
				
				
				Cell ct4 = creatorRow.createCell(3);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
				ct4.setCellValue(sdf.format(new Date()));
				ct4.setCellStyle(getStyle(workbook, "title_sub2"));
				first++;
			}
			
			int size = this.createHeader(multiSheet.getHeadNames(), sheet, first,this.getType().equals(ExcelBase.Type.xls) ? getStyle(workbook, "head") : getStyle(workbook, "xlsx_head"));
			// Holds the index of the last header row in a final map, because first is reassigned
			// and so cannot be read inside the anonymous callback. With first 2 and size 1 it
			// holds 2, and data row 0 lands on sheet row 3.
			map.put("first", first + size -1);
			
			final Workbook finalWorkbook = workbook;
			final List<Map<String,Object>> datas = MapUtils.getList(multiSheet.getExtInfos(), "datas");
			// A "datas" list, when present, takes precedence and no query is run.
			if(datas == null){
				multiSheet.getJdbc().queryForCallback(multiSheet.getRst().getSqlString(), multiSheet.getRst().getParamObjects().toArray(new Object[]{}), new AbstractCallbackCycle() {
					
					@Override
					public void start() {}
					
					@Override
					public void end() {}
					
					@Override
					public void callProxy(ResultSet rs, int rowNum)
							throws SQLException {
						Row row = sheet.createRow(rowNum+map.get("first")+1);
						Map<String, Object> record = MapUtils.newLinkedCaseInsensitiveMap();
						// Builds a case-insensitive record from headers to columns 1 onward, so
						// property names match regardless of case.
						for (int i = 0; i < headers.size(); i++) {
							record.put(headers.get(i), this.getResultSetValue(rs, i+1));
						}
						
						for (int n = 0; n < multiSheet.getPropertyNames().length; n++) {
							Cell fieldCell = row.createCell(n);
							String value = String.valueOf(record.get(multiSheet.getPropertyNames()[n]));

							// A null value becomes the text "null" and is written as an empty
							// cell. Non-blank text that RegexUtils accepts as a number is stored
							// as a numeric Double cell.
							if(value.trim().length() > 0 && RegexUtils.isNumber(value)){
								Double d = (Double)ClassUtil.convertValueToRequiredType(value, Double.class);
								fieldCell.setCellValue(d);
							}else{
								fieldCell.setCellValue(value.equals("null") ? "" : value);
							}
							fieldCell.setCellStyle(getStyle(finalWorkbook, "emailBorderBlack"));
							doColorStyle(finalWorkbook, multiSheet.getPropertyNames()[n], record, row, fieldCell, sheet);
						}
					}
				});
			}else{
				for (int i = 0; i < datas.size(); i++) {
					Map<String, Object> record = datas.get(i);
					Row row = sheet.createRow(i+map.get("first")+1);
					for (int n = 0; n < multiSheet.getPropertyNames().length; n++) {
						Cell fieldCell = row.createCell(n);
						String value = String.valueOf(record.get(multiSheet.getPropertyNames()[n]));
						
						if(value.trim().length() > 0 && RegexUtils.isNumber(value)){
							Double d = (Double)ClassUtil.convertValueToRequiredType(value, Double.class);
							fieldCell.setCellValue(d);
						}else{
							fieldCell.setCellValue(value.equals("null") ? "" : value);
						}
						
						fieldCell.setCellStyle(getStyle(finalWorkbook, "emailBorderBlack"));
						doColorStyle(finalWorkbook, multiSheet.getPropertyNames()[n], record, row, fieldCell, sheet);
					}
					
				}	
			}
			
		}
		workbook.write(outputStream);
		if (outputStream != null) {
			outputStream.close();
		}
		
		// dispose removes SXSSF's temporary files and runs only after the stream has been written
		// and closed.
		if (this.getType().equals(ExcelBase.Type.xlsx)) {
			((SXSSFWorkbook) workbook).dispose();
		}
	}
	
}
