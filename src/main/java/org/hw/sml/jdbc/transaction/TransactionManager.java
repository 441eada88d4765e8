package org.hw.sml.jdbc.transaction;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.hw.sml.jdbc.exception.SqlException;
import org.hw.sml.support.aop.AbstractAspect;

/**
 * Runs a matched bean method in one transaction of its data source: the connection is bound to
 * the thread (JdbcTemplates over that data source use it), committed when the outermost matched
 * call returns and rolled back when it throws.
 */
public class TransactionManager extends AbstractAspect {
	/**
	 * Static, so any JdbcTemplate on the thread finds the transaction's connection by its data
	 * source.
	 */
	private static final ThreadLocal<Map<DataSource, Connection>> CONNECTIONS = new ThreadLocal<Map<DataSource, Connection>>() {
		protected Map<DataSource, Connection> initialValue() {
			return new HashMap<DataSource, Connection>();
		}
	};
	/**
	 * Per instance: this manager's nesting depth on this thread, 0 when it opened nothing; an
	 * int[] so it changes in place.
	 */
	private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
		protected int[] initialValue() {
			return new int[1];
		}
	};
	private DataSource dataSource;

	/**
	 * the connection of the running transaction on this thread, or null
	 */
	public static Connection getBoundConnection(DataSource dataSource) {
		return CONNECTIONS.get().get(dataSource);
	}

	/**
	 * opens the transaction, or joins the one running on this thread (which its opener ends)
	 */
	public void begin() {
		int[] d = depth.get();
		// A nested matched call joins the transaction and only counts up.
		if (d[0] > 0) {
			d[0]++;
			return;
		}
		// Another manager over the same data source already holds a transaction here; this one
		// joins without counting, so its end does nothing.
		if (CONNECTIONS.get().containsKey(dataSource)) return;
		try {
			Connection con = dataSource.getConnection();
			// Auto-commit goes off before binding, so every statement on the connection waits for
			// end.
			con.setAutoCommit(false);
			CONNECTIONS.get().put(dataSource, con);
			// Depth is set only after the connection is bound, so a failed open leaves nothing to
			// end.
			d[0] = 1;
		} catch (SQLException e) {
			throw new SqlException(e);
		}
	}

	/**
	 * commits (or rolls back) and frees the connection when the outermost begin that opened it ends
	 */
	public void end(boolean commit) {
		int[] d = depth.get();
		// Inner ends only count down; an end without a matching begin here is ignored.
		if (d[0] == 0 || --d[0] > 0) return;
		// Unbound before commit, so later calls on this thread get new connections even if the
		// commit throws.
		Connection con = CONNECTIONS.get().remove(dataSource);
		if (con == null) return;
		try {
			if (commit) con.commit();
			else con.rollback();
		} catch (SQLException e) {
			throw new SqlException(e);
		} finally {
			try {
				// Errors while resetting and closing are dropped so they do not replace the
				// commit's outcome.
				con.setAutoCommit(true);
				con.close();
			} catch (SQLException e) {
			}
		}
	}

	@Override
	public void before(Object target, Method method, Object[] args) {
		begin();
	}

	@Override
	public void after(Object target, Method method, Object[] args, Object result) {
		end(true);
	}

	@Override
	public void afterThrowing(Object target, Method method, Object[] args, Throwable e) {
		end(false);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
