package org.hw.sml.model;

/**
 * Database types; the names are the JDBC sub-protocols and the schemas of data-source URLs.
 */
public enum DbType {
	mysql("com.mysql.jdbc.Driver"),
	mariadb("org.mariadb.jdbc.Driver"),
	gbase("com.gbase.jdbc.Driver"),
	oracle("oracle.jdbc.driver.OracleDriver"),
	postgresql("org.postgresql.Driver"),
	sqlserver("com.microsoft.sqlserver.jdbc.SQLServerDriver"),
	hsqldb("org.hsqldb.jdbc.JDBCDriver");

	private final String driverClassName;

	DbType(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getDriverClassName() {
		return driverClassName;
	}
}
