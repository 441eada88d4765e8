package org.hw.sml.manager.context;

/**
 * The result of the resource method for the current thread's request.
 */
public class ResponseContext {
	private static ThreadLocal<Object> responseBody = new ThreadLocal<Object>();

	public static void setResponseBody(Object body) {
		responseBody.set(body);
	}

	public static Object getResponseBody() {
		return responseBody.get();
	}

	/**
	 * remove rather than set(null), so pooled threads drop the entry; SmlServletBean calls this
	 * after every request.
	 */
	public static void clear() {
		responseBody.remove();
	}
}
