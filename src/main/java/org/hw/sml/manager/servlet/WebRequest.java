/*
 * Adapts an HttpServletRequest to the framework's Request interface, mostly by delegating each
 * call directly. WebTools handles parameters, body and client address. getRealMethod invokes a
 * no-argument method on the concrete request class by name.
 */
package org.hw.sml.manager.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hw.sml.manager.model.Request;
import org.hw.sml.manager.tools.WebTools;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

public class WebRequest implements Request {

	private HttpServletRequest request;

	public WebRequest(HttpServletRequest request) {
		this.request = request;
	}

	public String getMethod() {
		return request.getMethod();
	}

	public Map<String, String> getParams() {
		return WebTools.toMap(request);
	}

	public String getQueryString() {
		return request.getQueryString();
	}

	public Map<String, String> getHeader() {
		Enumeration<String> headers = request.getHeaderNames();
		// The map is case-insensitive and keeps arrival order, so "Content-Type" and
		// "content-type" find the same entry. Only one value per header name is kept, because
		// request.getHeader returns a single value.
		Map<String, String> result = MapUtils.newLinkedCaseInsensitiveMap();
		while (headers.hasMoreElements()) {
			String header = headers.nextElement();
			result.put(header, request.getHeader(header));
		}
		return result;
	}

	public InputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	public String getRequestBody() throws IOException {
		return WebTools.getRequestBody(request);
	}

	public String getContentType() {
		return request.getContentType();
	}

	@Override
	public Object getRealMethod(String methodName) {
		try {
			// Any lookup or invocation failure is printed and returns null, so callers cannot tell
			// a failure apart from a method that returned null.
			return ClassUtil.getMethod(request.getClass(), methodName).invoke(request);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getPathInfo() {
		return request.getPathInfo();
	}

	@Override
	public String getParameter(String key) {
		return request.getParameter(key);
	}

	@Override
	public String getHeader(String key) {
		return request.getHeader(key);
	}

	@Override
	public String getRemoteIp() {
		return WebTools.getRemoteIp(request);
	}
}
