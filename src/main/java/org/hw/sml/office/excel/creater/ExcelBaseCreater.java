package org.hw.sml.office.excel.creater;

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
import org.hw.sml.office.excel.ExcelBase;
import org.hw.sml.office.excel.Retriver;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.RegexUtils;

/** 按Retriver分片读取数据创建单Sheet Excel
 * @ClassName: ExcelBaseCreater
 *
 */
public class ExcelBaseCreater extends ExcelBase {

	protected String[] headNames;
	protected String[] propertyNames;
	protected String sheetName;
	protected String title;
	protected Retriver retriver;
	protected int pageSize = 5000;

	public void setHeadNames(String[] headNames) {
		this.headNames = headNames;
	}

	public void setPropertyNames(String[] propertyNames) {
		this.propertyNames = propertyNames;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRetriver(Retriver retriver) {
		this.retriver = retriver;
	}

	@Override
	public void init() {
		if (headNames == null || propertyNames == null || headNames.length != propertyNames.length) {
			throw new IllegalArgumentException("headNames and propertyNames must be set with the same length");
		}
	}

	@Override
	public void execute() throws Exception {
		Workbook workbook = type.equals(Type.xls) ? new HSSFWorkbook() : new SXSSFWorkbook();
		try {
			Sheet sheet = sheetName == null ? workbook.createSheet() : workbook.createSheet(sheetName);
			int first = 0;
			if (title != null) {
				Row row = sheet.createRow(first++);
				row.setHeightInPoints(30);
				Cell cell = row.createCell(0);
				cell.setCellValue(title);
				cell.setCellStyle(getStyle(workbook, "title"));
				if (headNames.length > 1) {
					sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, headNames.length - 1));
				}
			}
			if (creator != null) {
				Row row = sheet.createRow(first++);
				String[] vs = { "创建者:", creator, "创建时间:", new SimpleDateFormat("yyyy年MM月dd日 HH时mm分").format(new Date()) };
				for (int i = 0; i < vs.length; i++) {
					Cell cell = row.createCell(i);
					cell.setCellValue(vs[i]);
					cell.setCellStyle(getStyle(workbook, i % 2 == 0 ? "title_sub1" : "title_sub2"));
				}
			}
			int rownum = first + createHeader(headNames, sheet, first, getStyle(workbook, type.equals(Type.xls) ? "head" : "xlsx_head"));
			for (int offset = 0;; offset += pageSize) {
				List<Map<String, Object>> datas = retriver.retrive(offset, pageSize);
				if (datas == null) {
					break;
				}
				for (Map<String, Object> record : datas) {
					Row row = sheet.createRow(rownum++);
					for (int n = 0; n < propertyNames.length; n++) {
						Cell cell = row.createCell(n);
						Object v = record.get(propertyNames[n]);
						String value = String.valueOf(v);
						if (v instanceof Number || (v != null && value.trim().length() > 0 && RegexUtils.isNumber(value))) {
							cell.setCellValue((Double) ClassUtil.convertValueToRequiredType(value, Double.class));
						} else {
							cell.setCellValue(v == null ? "" : value);
						}
						cell.setCellStyle(getStyle(workbook, "emailBorderBlack"));
						doColorStyle(workbook, propertyNames[n], record, row, cell, sheet);
					}
				}
				if (datas.size() < pageSize) {
					break;
				}
			}
			workbook.write(outputStream);
			outputStream.flush();
		} finally {
			if (workbook instanceof SXSSFWorkbook) {
				((SXSSFWorkbook) workbook).dispose();
			}
		}
	}
}
