package org.hw.sml.tools;

import java.sql.Connection;
import java.util.Date;

import javax.sql.DataSource;

import org.hw.sml.jdbc.exception.SqlException;
import org.hw.sml.model.DbType;

/**
 * database type helpers
 */
public class DbTools {
	/**
	 * mysql and the databases speaking its dialect (mariadb, gbase)
	 */
	public static boolean isMySql(DbType dbType) {
		return dbType == DbType.mysql || dbType == DbType.mariadb || dbType == DbType.gbase;
	}

	/**
	 * the type named by the JDBC url "jdbc:&lt;name&gt;:...", or null when unknown
	 */
	public static DbType getDbType(String url) {
		if (url == null || !url.startsWith("jdbc:")) return null;
		String name = url.substring(5).split(":", 2)[0].toLowerCase();
		for (DbType dbType : DbType.values()) {
			if (dbType.name().equals(name)) return dbType;
		}
		return null;
	}

	/**
	 * the type of the database the data source connects to
	 */
	public static DbType getDbType(DataSource dataSource) {
		// The connection is closed by try-with-resources even when reading the metadata fails.
		try (Connection con = dataSource.getConnection()) {
			return getDbType(con.getMetaData().getURL());
		} catch (Exception e) {
			throw new SqlException("cannot read the database type: " + e.getMessage(), e);
		}
	}

	/**
	 * the date as an SQL literal of the database
	 */
	public static String getDateFormat(Date date, DbType dbType) {
		String text = DateTools.getFormatTime(date, "yyyy-MM-dd HH:mm:ss");
		// Oracle needs to_date to turn the text into a date; the other databases take the quoted
		// text as it is.
		if (dbType == DbType.oracle) return "to_date('" + text + "','yyyy-mm-dd hh24:mi:ss')";
		return "'" + text + "'";
	}
}
