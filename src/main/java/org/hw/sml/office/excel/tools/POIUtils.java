package org.hw.sml.office.excel.tools;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

/** POI工具
 * @ClassName: POIUtils
 *
 */
public class POIUtils {

	/**
	 * 同一工作簿内复制Sheet：列宽、合并区域、行高、单元格样式及(copyValue时)值
	 */
	public static void copySheet(HSSFWorkbook wb, HSSFSheet from, HSSFSheet to, boolean copyValue) {
		int maxColumn = 0;
		for (int i = from.getFirstRowNum(); i <= from.getLastRowNum(); i++) {
			HSSFRow row = from.getRow(i);
			if (row == null) {
				continue;
			}
			HSSFRow newRow = to.createRow(i);
			newRow.setHeight(row.getHeight());
			if (row.getLastCellNum() > maxColumn) {
				maxColumn = row.getLastCellNum();
			}
			for (int j = Math.max(0, row.getFirstCellNum()); j < row.getLastCellNum(); j++) {
				HSSFCell cell = row.getCell(j);
				if (cell == null) {
					continue;
				}
				HSSFCell newCell = newRow.createCell(j);
				newCell.setCellStyle(cell.getCellStyle());
				if (!copyValue) {
					continue;
				}
				CellType ct = cell.getCellTypeEnum();
				if (ct == CellType.NUMERIC) {
					newCell.setCellValue(cell.getNumericCellValue());
				} else if (ct == CellType.BOOLEAN) {
					newCell.setCellValue(cell.getBooleanCellValue());
				} else if (ct == CellType.FORMULA) {
					newCell.setCellFormula(cell.getCellFormula());
				} else if (ct == CellType.STRING) {
					newCell.setCellValue(cell.getRichStringCellValue());
				}
			}
		}
		for (int j = 0; j < maxColumn; j++) {
			to.setColumnWidth(j, from.getColumnWidth(j));
		}
		for (int i = 0; i < from.getNumMergedRegions(); i++) {
			to.addMergedRegion(from.getMergedRegion(i).copy());
		}
	}
}
