package org.hw.sml.model;

/**
 * A SQL text with its id and the id of the database it runs on.
 */
public class SqlTemplate {
	private String id;
	private String mainSql;
	private String dbid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMainSql() {
		return mainSql;
	}

	public void setMainSql(String mainSql) {
		this.mainSql = mainSql;
	}

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}
}
