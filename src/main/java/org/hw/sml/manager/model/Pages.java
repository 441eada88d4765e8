package org.hw.sml.manager.model;

/**
 * The paging parameters of a request.
 */
public class Pages {
	private int page;
	private int limit;

	/**
	 * No range check; values are stored as given.
	 */
	public Pages(int page, int limit) {
		this.page = page;
		this.limit = limit;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}
}
