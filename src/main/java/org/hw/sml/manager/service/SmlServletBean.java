package org.hw.sml.manager.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.hw.sml.manager.context.ResponseContext;
import org.hw.sml.manager.context.WebRouter;
import org.hw.sml.manager.excption.Exception400;
import org.hw.sml.manager.excption.Exception404;
import org.hw.sml.manager.excption.Exception405;
import org.hw.sml.manager.service.factory.UriProxyFactory;
import org.hw.sml.manager.servlet.BodyWriterHttpServletResponseWrapper;
import org.hw.sml.manager.tools.WebTools;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.IOUtils;

/**
 * Serves a request through the WebRouter. A route with a "uri:" + path BeanShell proxy gets its
 * request body through the proxy and its output through the proxy's stream. Exception400/404/405
 * end with that status, IllegalArgumentException and NullPointerException with 400, anything else
 * with 500; the result is {"flag":false,"msg":...}.
 */
public class SmlServletBean implements ServiceBean {

	private ProxyFactory proxyFactory = new UriProxyFactory();

	public void init() {
	}

	/**
	 * Throwable is caught, so Errors also end as a 500 result.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// A request to the servlet path itself, with no path info, gets an empty 404.
			if (request.getPathInfo() == null) {
				response.setStatus(404);
				return;
			}
			// The path info selects the proxy; null routes directly through the WebRouter.
			Proxy proxy = proxyFactory.createProxy(request.getPathInfo());
			if (proxy == null) {
				WebRouter.set(request, response);
				WebRouter.doService(request.getMethod(), request.getPathInfo());
			} else {
				proxy(proxy, request, response);
			}
		} catch (Throwable e) {
			// a missing or bad parameter shows as IllegalArgumentException or NullPointerException
			int status = e instanceof Exception400 || e instanceof IllegalArgumentException || e instanceof NullPointerException ? 400 : e instanceof Exception404 ? 404 : e instanceof Exception405 ? 405 : 500;
			// Only 500s are logged; client errors are answered without a log entry.
			if (status == 500) {
				LoggerHelper.getLogger().error(getClass(), request.getPathInfo() + " failed: " + e);
			}
			// Drops partly buffered output so the error result is not appended to it; once
			// committed, the sent output and status cannot be changed.
			if (!response.isCommitted()) {
				response.resetBuffer();
			}
			response.setStatus(status);
			// A null message falls back to toString, e.g. java.lang.NullPointerException.
			WebTools.print(response, WebTools.buildErrResult(e.getMessage() == null ? e.toString() : e.getMessage()));
		} finally {
			// Runs on every path so a pooled thread carries no request state into its next
			// request.
			WebRouter.release();
			ResponseContext.clear();
		}
	}

	private void proxy(Proxy proxy, HttpServletRequest request, HttpServletResponse response) throws Throwable {
		// The proxy sees the raw body first; the route reads only what doIs returns.
		final InputStream is = proxy.doIs(request.getInputStream());
		HttpServletRequest proxyRequest = new HttpServletRequestWrapper(request) {
			@Override
			public ServletInputStream getInputStream() {
				// Only read() is overridden; reads of the wrapped request go through the proxied
				// stream.
				return new ServletInputStream() {
					@Override
					public int read() throws IOException {
						return is.read();
					}
				};
			}
		};
		// The route writes into this wrapper; its captured output is read back from getInputStream
		// below.
		BodyWriterHttpServletResponseWrapper proxyResponse = new BodyWriterHttpServletResponseWrapper(response, false);
		try {
			WebRouter.set(proxyRequest, proxyResponse);
			WebRouter.doService(proxyRequest.getMethod(), proxyRequest.getPathInfo());
			// The proxy stream is taken only after the route finished, so a failing route sends no
			// proxied output.
			OutputStream os = proxy.getOs(response.getOutputStream());
			// Copies the captured route output into the proxy's stream.
			IOUtils.copy(os, proxyResponse.getInputStream());
			proxy.doOs(os);
		} finally {
			// Runs even when the route or the proxy throws.
			proxyResponse.end();
		}
	}
}
