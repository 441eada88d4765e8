/*
 * Mutable result holder for one request: response text, elapsed time, success flag, error text and
 * status code, exposed only through getters and setters.
 */
package org.hw.sml.manager.support.rest;

public class HttpResponse {

	private String response;// 请求返回值
	private long seconds;// 请求耗时
	private boolean success;
	private String responseErrMsg;
	/**
	 * Stays 0 until setStatus is called.
	 */
	private int status;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public long getSeconds() {
		return seconds;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResponseErrMsg() {
		return responseErrMsg;
	}

	public void setResponseErrMsg(String responseErrMsg) {
		this.responseErrMsg = responseErrMsg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
