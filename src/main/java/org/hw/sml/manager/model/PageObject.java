package org.hw.sml.manager.model;

import java.util.List;

/**
 * One page of rows with the total count.
 */
public class PageObject {
	private List<?> datas;
	private long count;
	/**
	 * count is the total over all pages; datas holds only this page.
	 */
	private long page;
	private long limit;

	public PageObject(List<?> datas, long count, long page, long limit) {
		this.datas = datas;
		this.count = count;
		this.page = page;
		this.limit = limit;
	}

	public List<?> getDatas() {
		return datas;
	}

	public long getCount() {
		return count;
	}

	public long getPage() {
		return page;
	}

	public long getLimit() {
		return limit;
	}
}
