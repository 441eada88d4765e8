package org.hw.sml.report.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.tools.MapUtils;

/**
 * Query of one table, id "dbId.tableName": conditions, aggregates with their groups, order,
 * page, selected fields and the case of the result keys. Field names are checked against the
 * table's columns by the service that runs it.
 */
public class Queryer {

	/**
	 * addQuery rejects any type outside this list.
	 */
	public static final List<String> TYPES = Arrays.asList("eq", "neq", "gt", "gte", "lt", "lte", "like", "in");

	private String id;
	private List<String[]> conditions = MapUtils.newArrayList();
	private List<String[]> orders = MapUtils.newArrayList();
	private ChartParam chartParam = new ChartParam();
	private int page = 1;
	/** rows per page; 0 means all rows */
	private int limit;
	private boolean nocache;
	private List<String> intendedFields;
	private String toCaseForKey;

	public static class ChartParam {
		private Map<String, String> funcs = MapUtils.newLinkedHashMap();
		private List<String> groupIds = MapUtils.newArrayList();

		public Map<String, String> getFuncs() {
			return funcs;
		}

		public List<String> getGroupIds() {
			return groupIds;
		}

		public String toString() {
			return funcs + "" + groupIds;
		}
	}

	public Queryer(String id) {
		this.id = id;
	}

	/**
	 * type is one of eq, neq, gt, gte, lt, lte, like (contains), in (comma list).
	 */
	public Queryer addQuery(String field, String type, String value) {
		// An unknown type throws before anything is added.
		if (!TYPES.contains(type)) {
			throw new IllegalArgumentException("condition type [" + type + "] not support");
		}
		conditions.add(new String[] { field, type, value });
		return this;
	}

	public Queryer chart(String alias, String expr) {
		// Adding an alias again replaces its expression; the first insertion order is kept.
		chartParam.funcs.put(alias, expr);
		return this;
	}

	public Queryer enabledChart(List<String> groupIds) {
		// Group ids are appended; duplicates are kept.
		chartParam.groupIds.addAll(groupIds);
		return this;
	}

	/** page counts from 1 */
	public Queryer limit(int page, int limit) {
		// A page of 0 or less becomes 1; limit is kept as given.
		this.page = Math.max(page, 1);
		this.limit = limit;
		return this;
	}

	public Queryer addOrder(String field, String sord) {
		// A null sord throws NullPointerException. Case is ignored but stored lower, so ASC and
		// asc give the same cache key.
		if (!sord.equalsIgnoreCase("asc") && !sord.equalsIgnoreCase("desc")) {
			throw new IllegalArgumentException("sord [" + sord + "] not support");
		}
		orders.add(new String[] { field, sord.toLowerCase() });
		return this;
	}

	public void setNocache(Boolean nocache) {
		// Null counts as false.
		this.nocache = nocache != null && nocache;
	}

	public boolean isNocache() {
		return nocache;
	}

	public Queryer intendedFields(List<String> fields) {
		// The list is kept, not copied, so later changes to it change the query and its cache key.
		this.intendedFields = fields;
		return this;
	}

	/** "upper" or "lower" */
	public Queryer toCaseForKey(String toCaseForKey) {
		this.toCaseForKey = toCaseForKey;
		return this;
	}

	public ChartParam getChartParam() {
		return chartParam;
	}

	public String getId() {
		return id;
	}

	public List<String[]> getConditions() {
		return conditions;
	}

	public List<String[]> getOrders() {
		return orders;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public List<String> getIntendedFields() {
		return intendedFields;
	}

	public String getToCaseForKey() {
		return toCaseForKey;
	}

	/**
	 * Everything that changes the result, used as the cache key.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(id);
		for (String[] c : conditions) {
			sb.append("|").append(Arrays.toString(c));
		}
		for (String[] o : orders) {
			sb.append("|").append(Arrays.toString(o));
		}
		// nocache is left out because it does not change the result. For example, id db.t with x
		// eq 1 and limit(1,10) gives db.t|[x, eq, 1]|{}[]|1,10|null|null.
		return sb.append("|").append(chartParam).append("|").append(page).append(",").append(limit).append("|").append(intendedFields).append("|").append(toCaseForKey).toString();
	}
}
