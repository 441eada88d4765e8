package org.hw.sml.report.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row to insert, update, delete or upsert (adu) in a table; condition names the key columns,
 * whose values come from data.
 */
public class Update {
	private String dbId;
	private String tableName;
	private String type;
	private List<String> condition;
	/**
	 * Columns keep put order; putting a column again replaces its value but keeps its first
	 * position.
	 */
	private Map<String, Object> data = new LinkedHashMap<String, Object>();
	private Map<String, Object> extInfo = new HashMap<String, Object>();

	public Update() {
	}

	/**
	 * dbId and type stay null until they are set.
	 */
	public static Update newUpdate(String tableName, List<String> condition) {
		Update update = new Update();
		update.tableName = tableName;
		update.condition = condition;
		return update;
	}

	public Update put(String column, Object value) {
		data.put(column, value);
		return this;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getCondition() {
		return condition;
	}

	public void setCondition(List<String> condition) {
		this.condition = condition;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Object> getExtInfo() {
		return extInfo;
	}
}
