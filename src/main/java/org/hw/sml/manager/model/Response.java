package org.hw.sml.manager.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A result with its own status and headers: 4xx prints an error result with exceptionMsg,
 * 200 prints data, any other status rethrows data when it is an Exception.
 */
public class Response {
	/**
	 * Defaults to 200, so a plain Response prints its data.
	 */
	private int status = 200;
	private Object data;
	private String exceptionMsg;
	/**
	 * Returned live: headers added to this map are sent with the result.
	 */
	private Map<String, String> heads = new LinkedHashMap<String, String>();

	public Response() {
	}

	public Response(int status, Object data) {
		this.status = status;
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}

	public Map<String, String> getHeads() {
		return heads;
	}
}
