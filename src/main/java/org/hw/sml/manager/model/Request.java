package org.hw.sml.manager.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The current HTTP request as the resources see it.
 */
public interface Request {
	String getMethod();

	/**
	 * a new mutable map of the request parameters
	 */
	Map<String, String> getParams();

	String getQueryString();

	Map<String, String> getHeader();

	InputStream getInputStream() throws IOException;

	String getRequestBody() throws IOException;

	String getContentType();

	Object getRealMethod(String methodName);

	String getPathInfo();

	String getParameter(String key);

	String getHeader(String key);

	String getRemoteIp();
}
