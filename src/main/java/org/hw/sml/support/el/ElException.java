package org.hw.sml.support.el;

/**
 * An expression failed to evaluate.
 */
public class ElException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cause, so the underlying evaluation error stays in the stack trace.
	 */
	public ElException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
