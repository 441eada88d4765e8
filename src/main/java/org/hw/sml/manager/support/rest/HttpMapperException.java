/*
 * Checked exception pairing a status code with text; getMessage renders status 404 and text gone
 * as status[404]gone.
 */
package org.hw.sml.manager.support.rest;

public class HttpMapperException extends Exception {
	private static final long serialVersionUID = 5575754122325249537L;
	private int status;
	private String message;

	public HttpMapperException(int status, String message) {
		this.status = status;
		this.message = message;
	}

	@Override
	public String getMessage() {
		return new StringBuilder("status[").append(status).append("]").append(message).toString();
	}

	public int getStatus() {
		return status;
	}
}
