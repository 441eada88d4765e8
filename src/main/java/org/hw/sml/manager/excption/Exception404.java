package org.hw.sml.manager.excption;

/**
 * Ends the request with HTTP 404 and the message.
 */
public class Exception404 extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes msg in the error result.
	 */
	public Exception404(String message) {
		super(message);
	}
}
