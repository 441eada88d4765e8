package org.hw.sml.manager.excption;

/**
 * Ends the request with HTTP 405 and the message.
 */
public class Exception405 extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes msg in the error result.
	 */
	public Exception405(String message) {
		super(message);
	}
}
