package org.hw.sml.office.excel.creater.ext;

import java.util.List;

import org.hw.sml.office.excel.creater.ExcelBaseCreater;
import org.hw.sml.office.excel.creater.rs.MultiSheet;
import org.hw.sml.tools.MapUtils;

/** 可带多个Sheet定义的Excel创建类
 * @ClassName: ExcelCreater
 *
 */
public class ExcelCreater extends ExcelBaseCreater {

	protected List<MultiSheet> multiSheets = MapUtils.newArrayList();
}
