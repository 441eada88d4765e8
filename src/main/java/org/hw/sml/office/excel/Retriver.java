package org.hw.sml.office.excel;

import java.util.List;

/** 分片查詢結果抽象
 * @ClassName: Retriver
 *
 */
public interface Retriver {
	
	<T extends Object> List<T> retrive(final int offset, int limit);
}
