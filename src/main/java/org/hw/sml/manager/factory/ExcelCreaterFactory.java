package org.hw.sml.manager.factory;

import org.hw.sml.office.excel.ExcelBase;
import org.hw.sml.office.excel.creater.ExcelBaseCreater;

public class ExcelCreaterFactory {

	/**
	 * "xls" or "xlsx"; any other type throws IllegalArgumentException.
	 */
	public static ExcelBaseCreater create(String type) {
		ExcelBaseCreater creater = new ExcelBaseCreater();
		// valueOf is case-sensitive and throws NullPointerException on a null type.
		creater.setType(ExcelBase.Type.valueOf(type));
		return creater;
	}
}
