package org.hw.sml.office.excel;

import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.hw.sml.tools.MapUtils;

/** Excel导出基类：类型、输出流、创建者与命名样式
 * @ClassName: ExcelBase
 *
 */
public abstract class ExcelBase {

	public enum Type {
		xls, xlsx
	}

	protected Type type = Type.xls;

	protected OutputStream outputStream;

	protected String creator;

	/** field -> [IndexedColors name] fills the field's cells with that colour */
	protected Map<String, String[]> fieldColorInfo;

	// styles are made once per workbook and name (a workbook holds only a few thousand)
	private final Map<Workbook, Map<String, CellStyle>> styles = new WeakHashMap<Workbook, Map<String, CellStyle>>();

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public CellStyle getStyle(Workbook wb, String name) {
		Map<String, CellStyle> wbStyles = styles.get(wb);
		if (wbStyles == null) {
			wbStyles = MapUtils.newHashMap();
			styles.put(wb, wbStyles);
		}
		CellStyle style = wbStyles.get(name);
		if (style == null) {
			style = createStyle(wb, name);
			wbStyles.put(name, style);
		}
		return style;
	}

	private CellStyle createStyle(Workbook wb, String name) {
		CellStyle style = wb.createCellStyle();
		Font font = wb.createFont();
		if (name.equals("title")) {
			font.setBold(true);
			font.setFontHeightInPoints((short) 16);
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		} else if (name.equals("title_sub1")) {
			font.setBold(true);
		} else if (name.equals("head") || name.equals("xlsx_head")) {
			font.setBold(true);
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			border(style);
		} else if (name.equals("emailBorderBlack")) {
			border(style);
		} else if (name.startsWith("color:")) {
			border(style);
			style.setFillForegroundColor(IndexedColors.valueOf(name.substring(6).toUpperCase()).getIndex());
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		style.setFont(font);
		return style;
	}

	private static void border(CellStyle style) {
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBottomBorderColor(HSSFColor.BLACK.index);
		style.setTopBorderColor(HSSFColor.BLACK.index);
		style.setLeftBorderColor(HSSFColor.BLACK.index);
		style.setRightBorderColor(HSSFColor.BLACK.index);
	}

	public void doColorStyle(Workbook wb, String field, Map<String, Object> record, Row row, Cell cell, Sheet sheet) {
		if (fieldColorInfo == null) {
			return;
		}
		String[] colors = fieldColorInfo.get(field);
		if (colors == null || colors.length == 0) {
			return;
		}
		cell.setCellStyle(getStyle(wb, "color:" + colors[0]));
	}

	/** 写表头，返回占用行数 */
	public int createHeader(String[] headNames, Sheet sheet, int firstRow, CellStyle style) {
		Row row = sheet.createRow(firstRow);
		for (int i = 0; i < headNames.length; i++) {
			Cell cell = row.createCell(i);
			cell.setCellValue(headNames[i]);
			cell.setCellStyle(style);
		}
		return 1;
	}

	public void init() {
	}

	public abstract void execute() throws Exception;
}
