package org.hw.sml.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.hw.sml.plugin.Plugin;
import org.hw.sml.servlet.ServletRegBean;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.MapUtils;

import fi.iki.elonen.NanoHTTPD;

/**
 * The embedded HTTP server (sml.server.port, optional sml.server.host, sml.server.timeout in ms,
 * sml.server.contextPath). It hosts the servlets of the ServletRegBean beans at their url
 * mappings, and answers the websocket upgrades their routes open.
 */
public class SmlServer implements Plugin {
	private String host;
	private int port;
	/**
	 * socket read timeout; 0 (no timeout) keeps idle websockets open
	 */
	private int timeout;
	private String contextPath = "";
	private Engine engine;
	private List<ServletRegBean> servletRegBeans = MapUtils.newArrayList();

	public void init() {
		for (Object bean : BeanHelper.getBeanMap().values()) {
			if (bean instanceof ServletRegBean) {
				ServletRegBean reg = (ServletRegBean) bean;
				servletRegBeans.add(reg);
				// Only servlets with loadOnStartup of 0 or more are initialised here.
				if (reg.getLoadOnStartup() >= 0) {
					initServlet(reg);
				}
			}
		}
		// A root of "/" becomes "" and trailing slashes are cut, so "/app/" becomes "/app".
		// Mappings are matched against the rest of the URI.
		contextPath = contextPath == null || contextPath.equals("/") ? "" : contextPath.replaceAll("/+$", "");
		// A null host binds every interface, which the log line shows as 0.0.0.0.
		engine = new Engine(host == null || host.isEmpty() ? null : host, port);
		try {
			// The listener threads are not daemons, so a running server keeps the JVM alive.
			engine.start(timeout, false);
		} catch (IOException e) {
			throw new IllegalStateException("sml server on port " + port + " failed: " + e.getMessage(), e);
		}
		LoggerHelper.getLogger().info(getClass(), "sml server listening on http://" + (host == null || host.isEmpty() ? "0.0.0.0" : host) + ":" + engine.getListeningPort() + contextPath);
	}

	public void destroy() {
		if (engine != null) {
			engine.stop();
		}
	}

	/**
	 * the port it listens on (the chosen one when sml.server.port is 0)
	 */
	public int getListeningPort() {
		// Valid only once init has created the engine.
		return engine.getListeningPort();
	}

	private static void initServlet(final ServletRegBean reg) {
		try {
			reg.getServlet().init(new ServletConfig() {
				public String getServletName() {
					return reg.getName();
				}

				public ServletContext getServletContext() {
					// The servlet gets no context and no init parameters.
					return null;
				}

				public String getInitParameter(String name) {
					return null;
				}

				public Enumeration<String> getInitParameterNames() {
					return Collections.emptyEnumeration();
				}
			});
		} catch (ServletException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private class Engine extends NanoWSD {
		/**
		 * the websocket a route opened, handed to openWebSocket
		 */
		private final ThreadLocal<WebSocket> pending = new ThreadLocal<WebSocket>();

		Engine(String host, int port) {
			super(host, port);
		}

		@Override
		public Response serve(IHTTPSession session) {
			String uri = session.getUri();
			// Paths outside contextPath get a 404 before any mapping is tried. With contextPath ""
			// every path starting with "/" passes.
			if (!uri.startsWith(contextPath + "/")) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
			}
			uri = uri.substring(contextPath.length());
			// The first registered bean with a matching mapping wins.
			for (ServletRegBean reg : servletRegBeans) {
				for (String mapping : reg.getUrlMappings()) {
					String prefix = mapping.endsWith("/*") ? mapping.substring(0, mapping.length() - 2) : null;
					if (prefix != null ? uri.equals(prefix) || uri.startsWith(prefix + "/") : uri.equals(mapping)) {
						String pathInfo = prefix == null || uri.equals(prefix) ? null : uri.substring(prefix.length());
						return serve(session, reg.getServlet(), prefix == null ? uri : prefix, pathInfo);
					}
				}
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		}

		private Response serve(IHTTPSession session, Servlet servlet, String servletPath, String pathInfo) {
			SmlHttpServletRequest request = new SmlHttpServletRequest(session, contextPath, servletPath, pathInfo, getListeningPort());
			SmlHttpServletResponse response = new SmlHttpServletResponse();
			boolean upgrade = isWebsocketRequested(session);
			try {
				if (upgrade) {
					// SESSION is set only for upgrades and always removed, so this thread does not
					// carry it into its next request.
					SESSION.set(session);
				}
				servlet.service(request, response);
			} catch (Exception e) {
				LoggerHelper.getLogger().error(SmlServer.class, session.getUri() + " failed: " + e);
				// A failing servlet yields an empty 500, whatever it had already written.
				response.reset();
				response.setStatus(500);
			} finally {
				SESSION.remove();
			}
			// Read and cleared on every request, so a value left on this pooled thread cannot
			// reach the next one.
			WebSocket opened = OPENED.get();
			OPENED.remove();
			if (upgrade && opened != null) {
				// Passed through a thread-local because super.serve does the handshake and calls
				// openWebSocket on this same thread.
				pending.set(opened);
				try {
					return super.serve(session);
				} finally {
					pending.remove();
				}
			}
			try {
				request.drain();
			} catch (IOException e) {
				// A drain failure is only logged, and the response is still sent.
				LoggerHelper.getLogger().debug(SmlServer.class, "drain failed: " + e.getMessage());
			}
			byte[] body = response.getBody();
			Response.IStatus status = status(response.getStatus());
			// The body is fully buffered, so it goes out with a fixed length.
			Response result = newFixedLengthResponse(status, response.getContentType(), new ByteArrayInputStream(body), body.length);
			for (Map.Entry<String, List<String>> header : response.getHeaderMap().entrySet()) {
				// Only the first value of each header is sent. Content-Length is left to the
				// fixed-length response.
				if (!header.getValue().isEmpty() && !header.getKey().equalsIgnoreCase("Content-Length")) {
					result.addHeader(header.getKey(), header.getValue().get(0));
				}
			}
			return result;
		}

		@Override
		protected WebSocket openWebSocket(IHTTPSession session) {
			return pending.get();
		}

		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			// Responses are never gzipped, whatever the client accepts.
			return false;
		}
	}

	private static NanoHTTPD.Response.IStatus status(final int code) {
		// A code NanoHTTPD has no constant for gets an ad hoc status carrying the same number.
		NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.lookup(code);
		return status != null ? status : new NanoHTTPD.Response.IStatus() {
			public String getDescription() {
				return code + " " + code;
			}

			public int getRequestStatus() {
				return code;
			}
		};
	}
}
