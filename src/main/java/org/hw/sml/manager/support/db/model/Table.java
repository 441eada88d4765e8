package org.hw.sml.manager.support.db.model;

/**
 * A table of IDbInfo.tables(). In the MySQL query, id is the table name, name its comment and type
 * its table type.
 */
public class Table {

	private String id;
	private String name;
	private String type;
	/**
	 * Any non-empty value marks a partitioned table.
	 */
	private String isPartition;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsPartition() {
		return isPartition;
	}

	public void setIsPartition(String isPartition) {
		this.isPartition = isPartition;
	}
}
