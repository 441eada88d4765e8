package org.hw.sml.office.excel.creater.rs;

import org.hw.sml.office.excel.creater.ext.ExcelCreater;

/** 根据结果集创建Excel抽象类
 * @ClassName: ExcelRsBaseCreator
 *
 */
public abstract class ExcelRsBaseCreator extends ExcelCreater {
	
	
	/** 创建Excel抽象类
	 * @Title: execute
	 * @Return: void
	 * @param @throws Exception 
	 */
	@Override
	public abstract void execute()throws Exception;
}
