package org.hw.sml.servlet;

import javax.servlet.Servlet;

/**
 * A servlet with its name and url mappings ("/sml/*" or an exact path) for the server that hosts
 * it; loadOnStartup of 0 or more inits the servlet when the server starts.
 */
public class ServletRegBean {
	private String name;
	private Servlet servlet;
	private String[] urlMappings;
	/**
	 * -1 by default, so the server starts without initialising the servlet unless this is set.
	 */
	private int loadOnStartup = -1;

	public ServletRegBean(String name, Servlet servlet, String... urlMappings) {
		this.name = name;
		this.servlet = servlet;
		// The server tries the mappings in this array order.
		this.urlMappings = urlMappings;
	}

	public String getName() {
		return name;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public String[] getUrlMappings() {
		return urlMappings;
	}

	public int getLoadOnStartup() {
		return loadOnStartup;
	}

	public void setLoadOnStartup(int loadOnStartup) {
		this.loadOnStartup = loadOnStartup;
	}
}
