package org.hw.sml.manager.excption;

/**
 * Ends the request with HTTP 400 and the message.
 */
public class Exception400 extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes msg in the error result.
	 */
	public Exception400(String message) {
		super(message);
	}
}
