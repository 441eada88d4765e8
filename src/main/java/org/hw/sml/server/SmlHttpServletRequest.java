package org.hw.sml.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

/**
 * A nanohttpd exchange as a servlet request. Parameters come from the query and, for a
 * form-urlencoded body, from the body, which stays readable through getInputStream.
 */
public class SmlHttpServletRequest implements HttpServletRequest {
	private final IHTTPSession session;
	private final String contextPath;
	private final String servletPath;
	private final String pathInfo;
	private final int port;
	private final Map<String, Object> attributes = MapUtils.newLinkedHashMap();
	private Map<String, List<String>> params;
	private String characterEncoding;
	private InputStream body;

	public SmlHttpServletRequest(IHTTPSession session, String contextPath, String servletPath, String pathInfo, int port) {
		this.session = session;
		this.contextPath = contextPath;
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
		this.port = port;
		// A missing Content-Length gives an empty body. Reads stop at the length so the next
		// request on the connection is not consumed.
		this.body = new Bounded(session.getInputStream(), Math.max(getContentLength(), 0));
	}

	/**
	 * reads what the servlet left of the body, so the connection can take the next request
	 */
	void drain() throws IOException {
		// This stops when the length is used up or the stream ends; Bounded then returns -1.
		byte[] bs = new byte[4096];
		while (body.read(bs) > 0) {
		}
	}

	private Map<String, List<String>> params() {
		if (params == null) {
			params = MapUtils.newLinkedHashMap();
			// Query values come before body values under the same name, so getParameter prefers
			// the query.
			decode(getQueryString());
			String type = getContentType();
			if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				try {
					// Parameters are decoded on first access only. If the servlet already read the
					// stream, the body parameters are lost.
					byte[] bs = IOUtils.toBytes(body, null);
					// Decoding uses up the body, so it is put back as a byte stream that
					// getInputStream still serves.
					body = new ByteArrayInputStream(bs);
					// The body text uses the request charset, or UTF-8 when there is none; the
					// pairs are then URL-decoded as UTF-8 regardless.
					decode(new String(bs, getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding()));
				} catch (IOException e) {
					// Unchecked, because the getParameter methods cannot throw IOException.
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		}
		return params;
	}

	private void decode(String query) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String kv : query.split("&")) {
			// Empty pieces, as in "a=1&&b=2" or after a trailing "&", are skipped.
			if (kv.isEmpty()) {
				continue;
			}
			// A limit of 2 keeps later "=" in the value: "a=b=c" gives a -> "b=c", and "a" alone
			// gives a -> "".
			String[] pair = kv.split("=", 2);
			try {
				// '+' becomes a space. A bad % escape throws IllegalArgumentException, which drops
				// just that pair.
				String name = URLDecoder.decode(pair[0], "UTF-8");
				if (!params.containsKey(name)) {
					params.put(name, MapUtils.<String>newArrayList());
				}
				// A repeated name keeps all its values in arrival order.
				params.get(name).add(pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// a malformed pair is left out
			}
		}
	}

	public String getParameter(String name) {
		List<String> values = params().get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(params().keySet());
	}

	public String[] getParameterValues(String name) {
		List<String> values = params().get(name);
		return values == null ? null : values.toArray(new String[0]);
	}

	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> result = MapUtils.newLinkedHashMap();
		for (String name : params().keySet()) {
			result.put(name, getParameterValues(name));
		}
		return result;
	}

	public String getHeader(String name) {
		// Lower-cased to match the keys of the header map.
		return session.getHeaders().get(name.toLowerCase());
	}

	public Enumeration<String> getHeaders(String name) {
		String value = getHeader(name);
		// At most one value per name is available.
		return Collections.enumeration(value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(session.getHeaders().keySet());
	}

	public long getDateHeader(String name) {
		return -1;
	}

	public int getIntHeader(String name) {
		String value = getHeader(name);
		// A non-numeric value throws NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public String getMethod() {
		return session.getMethod().name();
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getQueryString() {
		// nanohttpd keeps the last query string of a kept-alive connection for a request without one
		return session.getParameters().isEmpty() ? null : session.getQueryParameterString();
	}

	public String getRequestURI() {
		return session.getUri();
	}

	public StringBuffer getRequestURL() {
		String host = getHeader("host");
		// The Host header is used as sent, with its port if any; the server name and own port are
		// used only without it.
		return new StringBuffer("http://").append(host == null ? getServerName() + ":" + port : host).append(getRequestURI());
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object o) {
		attributes.put(name, o);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getCharacterEncoding() {
		// Derived from Content-Type unless setCharacterEncoding came first. For example,
		// "text/plain; charset=GBK; x=1" gives "GBK". Without a charset this stays null and is
		// looked up on each call.
		if (characterEncoding == null) {
			String type = getContentType();
			int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			if (i >= 0) {
				characterEncoding = type.substring(i + 8).split(";")[0].trim();
			}
		}
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) {
		this.characterEncoding = env;
	}

	public int getContentLength() {
		String length = getHeader("content-length");
		// A non-numeric value throws NumberFormatException, in the constructor too.
		return length == null ? -1 : Integer.parseInt(length.trim());
	}

	public String getContentType() {
		return getHeader("content-type");
	}

	public ServletInputStream getInputStream() throws IOException {
		// Every call wraps the current body, so reads continue where the last stopped. After a
		// form body was decoded, this serves the buffered copy.
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return body.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return body.read(b, off, len);
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		// A new reader per call; its buffer may take body bytes ahead of what the caller reads.
		return new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding()));
	}

	public String getProtocol() {
		return "HTTP/1.1";
	}

	public String getScheme() {
		return "http";
	}

	public String getServerName() {
		String host = getHeader("host");
		// The port is dropped: "h:8080" gives "h".
		return host == null ? "localhost" : host.split(":")[0];
	}

	public int getServerPort() {
		return port;
	}

	public String getRemoteAddr() {
		return session.getRemoteIpAddress();
	}

	public String getRemoteHost() {
		return session.getRemoteHostName();
	}

	public int getRemotePort() {
		return -1;
	}

	public String getLocalName() {
		return getServerName();
	}

	public String getLocalAddr() {
		return null;
	}

	public int getLocalPort() {
		return port;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	public boolean isSecure() {
		return false;
	}

	public String getAuthType() {
		return null;
	}

	public Cookie[] getCookies() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public String getRequestedSessionId() {
		return null;
	}

	public HttpSession getSession(boolean create) {
		return null;
	}

	public HttpSession getSession() {
		return null;
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public boolean authenticate(HttpServletResponse response) {
		return false;
	}

	public void login(String username, String password) {
		throw new UnsupportedOperationException();
	}

	public void logout() {
		throw new UnsupportedOperationException();
	}

	public Collection<Part> getParts() {
		throw new UnsupportedOperationException();
	}

	public Part getPart(String name) {
		throw new UnsupportedOperationException();
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public String getRealPath(String path) {
		return null;
	}

	public ServletContext getServletContext() {
		return null;
	}

	public AsyncContext startAsync() {
		throw new IllegalStateException("async not supported");
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException("async not supported");
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("async not supported");
	}

	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	/**
	 * the first bytes of the stream, up to the length
	 */
	private static class Bounded extends InputStream {
		private final InputStream is;
		private long left;

		Bounded(InputStream is, long left) {
			this.is = is;
			this.left = left;
		}

		@Override
		public int read() throws IOException {
			// left counts the bytes still allowed; the end of the stream also sets it to 0.
			if (left <= 0) {
				return -1;
			}
			int b = is.read();
			left = b < 0 ? 0 : left - 1;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			// The stream is never asked for more than left.
			int n = is.read(b, off, (int) Math.min(len, left));
			left = n < 0 ? 0 : left - n;
			return n;
		}
	}
}
