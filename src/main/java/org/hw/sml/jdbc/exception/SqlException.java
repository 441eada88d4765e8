package org.hw.sml.jdbc.exception;

/**
 * unchecked wrapper of the JDBC errors
 */
public class SqlException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SqlException(String msg) {
		super(msg);
	}

	public SqlException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SqlException(Throwable cause) {
		// Reuses the cause's message, so callers see the driver's text directly.
		super(cause.getMessage(), cause);
	}
}
