package org.hw.sml.jdbc.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.hw.sml.tools.ClassUtil;

/**
 * The "hw" pool of PoolType, used when no pool library is present: a new driver connection per
 * getConnection (no pooling); testOnBorrow runs validationQuery on it first.
 */
public class DefaultDataSource implements DataSource {
	private String driverClassName;
	private String url;
	private String username;
	private String password;
	private int maxActive;
	private boolean testOnBorrow;
	private boolean testWhileIdle;
	private String validationQuery;
	/**
	 * volatile, so a load done on one thread keeps the other threads from loading again.
	 */
	private volatile boolean loaded;

	public Connection getConnection() throws SQLException {
		return getConnection(username, password);
	}

	public Connection getConnection(String username, String password) throws SQLException {
		// The driver class is loaded once, before the first connect; a null name leaves driver
		// lookup to DriverManager.
		if (!loaded && driverClassName != null) {
			try {
				ClassUtil.loadClass(driverClassName);
			} catch (ClassNotFoundException e) {
				throw new SQLException("driver " + driverClassName + " not found", e);
			}
			loaded = true;
		}
		// Each call opens a new physical connection, which the caller must close.
		Connection con = DriverManager.getConnection(url, username, password);
		// Runs only with testOnBorrow set; a failing check closes the connection before
		// rethrowing, so it is not left open.
		if (testOnBorrow && validationQuery != null) {
			try (Statement st = con.createStatement()) {
				st.execute(validationQuery);
			} catch (SQLException e) {
				con.close();
				throw e;
			}
		}
		return con;
	}

	public PrintWriter getLogWriter() {
		return DriverManager.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) {
		DriverManager.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) {
		DriverManager.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() {
		return DriverManager.getLoginTimeout();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only unwraps to types this class itself implements.
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("not a wrapper of " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}
}
