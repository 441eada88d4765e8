package org.hw.sml.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.hw.sml.tools.MapUtils;

/**
 * A servlet response kept in memory until SmlServer sends it.
 */
public class SmlHttpServletResponse implements HttpServletResponse {
	/**
	 * Any code that is not a valid HTTP status is passed through unchanged and turned into a
	 * NanoHTTPD status when the response is sent.
	 */
	private int status = 200;
	private String contentType;
	private String characterEncoding;
	/**
	 * Header names match regardless of case, so "content-type" and "Content-Type" share one list.
	 * Each name keeps its values in the order they were added.
	 */
	private final Map<String, List<String>> headers = MapUtils.newLinkedCaseInsensitiveMap();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private PrintWriter writer;
	private boolean committed;
	/**
	 * Bytes written through this stream and through the writer end up in the same body buffer.
	 */
	private final ServletOutputStream os = new ServletOutputStream() {
		@Override
		public void write(int b) {
			body.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			body.write(b, off, len);
		}
	};

	/**
	 * the body written so far
	 */
	byte[] getBody() {
		// The writer buffers inside its encoder. Flushing it first makes text written through
		// getWriter part of the returned bytes.
		if (writer != null) {
			writer.flush();
		}
		return body.toByteArray();
	}

	Map<String, List<String>> getHeaderMap() {
		return headers;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int sc) {
		this.status = sc;
	}

	public void setStatus(int sc, String sm) {
		this.status = sc;
	}

	public void sendError(int sc, String msg) throws IOException {
		// Whatever was written before is discarded. The body becomes the message as UTF-8 plain
		// text, or stays empty when msg is null.
		resetBuffer();
		status = sc;
		contentType = "text/plain";
		characterEncoding = "UTF-8";
		if (msg != null) {
			body.write(msg.getBytes("UTF-8"));
		}
		committed = true;
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	public void sendRedirect(String location) {
		resetBuffer();
		status = 302;
		setHeader("Location", location);
		committed = true;
	}

	public String getContentType() {
		// The type is returned unchanged when it already names a charset or no encoding was set.
		// For example, "text/html" with UTF-8 gives "text/html;charset=UTF-8".
		if (contentType == null || characterEncoding == null || contentType.toLowerCase().contains("charset=")) {
			return contentType;
		}
		return contentType + ";charset=" + characterEncoding;
	}

	public void setContentType(String type) {
		this.contentType = type;
	}

	public String getCharacterEncoding() {
		// Reports ISO-8859-1 when no encoding was set. In that case getWriter encodes with UTF-8.
		return characterEncoding == null ? "ISO-8859-1" : characterEncoding;
	}

	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
	}

	public ServletOutputStream getOutputStream() {
		return os;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// The writer's charset is fixed when it is first created. Calling setCharacterEncoding
			// later does not change it.
			writer = new PrintWriter(new OutputStreamWriter(body, characterEncoding == null ? "UTF-8" : characterEncoding));
		}
		return writer;
	}

	public void setContentLength(int len) {
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	public void setHeader(String name, String value) {
		// Content-Type is held in its own field, not in the header map, so getContentType can
		// append the charset.
		if ("Content-Type".equalsIgnoreCase(name)) {
			setContentType(value);
			return;
		}
		// Drops any earlier values of this name, leaving only the new one.
		headers.put(name, MapUtils.<String>newArrayList());
		addHeader(name, value);
	}

	public void addHeader(String name, String value) {
		if (!headers.containsKey(name)) {
			headers.put(name, MapUtils.<String>newArrayList());
		}
		headers.get(name).add(value);
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, String.valueOf(date));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, String.valueOf(date));
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public String getHeader(String name) {
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Collection<String> getHeaders(String name) {
		List<String> values = headers.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	public Collection<String> getHeaderNames() {
		return headers.keySet();
	}

	public void addCookie(Cookie cookie) {
		addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue());
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void setBufferSize(int size) {
	}

	/**
	 * Reports the bytes buffered so far, since setBufferSize sets no limit.
	 */
	public int getBufferSize() {
		return body.size();
	}

	public void flushBuffer() {
		committed = true;
	}

	public void resetBuffer() {
		// Pending writer text is flushed into the body before clearing, so it cannot reappear
		// after the reset.
		if (writer != null) {
			writer.flush();
		}
		body.reset();
	}

	public boolean isCommitted() {
		return committed;
	}

	public void reset() {
		resetBuffer();
		headers.clear();
		status = 200;
		contentType = null;
	}

	public void setLocale(Locale loc) {
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
