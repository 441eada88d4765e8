package org.hw.sml.model;

import java.util.List;
import java.util.Map;

/**
 * One page of rows with the total count.
 */
public class Result {
	private List<Map<String, Object>> datas;
	private long count;
	private int page;
	private int limit;

	public Result() {
	}

	public Result(List<Map<String, Object>> datas, long count, int page, int limit) {
		this.datas = datas;
		this.count = count;
		this.page = page;
		this.limit = limit;
	}

	public List<Map<String, Object>> getDatas() {
		return datas;
	}

	public long getCount() {
		return count;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}
}
