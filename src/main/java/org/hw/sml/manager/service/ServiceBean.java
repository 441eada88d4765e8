package org.hw.sml.manager.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves one HTTP exchange.
 */
public interface ServiceBean {
	/**
	 * Exceptions are left to the caller; SmlServlet wraps those that are neither IO nor servlet
	 * errors.
	 */
	void service(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
