package org.hw.sml.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.support.LoggerHelper;

/**
 * Single-use fluent HTTP client over HttpURLConnection.
 * GET params and the params of a request with a body go into the query; a request without a body
 * sends its params as a form. An authority "failover:{h1:p1,h2:p2}" tries each host in order.
 */
public class Https {
	/**
	 * Group 1 is the comma-separated host:port list between the braces.
	 */
	private static final Pattern FAILOVER = Pattern.compile("failover:\\{([^}]*)\\}");
	private final String url;
	private String method;
	/**
	 * Case-insensitive, so a header set as "content-type" is still found by get("Content-Type") in
	 * send().
	 */
	private final Map<String, String> header = new LinkedCaseInsensitiveMap<String>();
	private final Paramer paramer = new Paramer();
	private Object body;
	private boolean upFile;
	private boolean onlyIs;
	private boolean debug;
	private int connectTimeout = 5000;
	private int readTimeout = 30000;
	private int retry;
	private OutputStream bos;
	private InputStream inputStream;
	/**
	 * -1 means no response arrived; query() uses it to decide whether to try the next host.
	 */
	private int responseStatus = -1;
	private String charset;
	private String requestUrl;

	private Https(String url, String method) {
		this.url = url;
		this.requestUrl = url;
		this.method = method;
	}

	public static Https newGetHttps(String url) {
		return new Https(url, "GET");
	}

	public static Https newPostHttps(String url) {
		return new Https(url, "POST");
	}

	public static Https newPostBodyHttps(String url) {
		// A later header("content-type", ...) replaces this value, because the map keeps one entry
		// per key whatever its case.
		return new Https(url, "POST").header("Content-Type", "application/json;charset=UTF-8");
	}

	public static Https newPostFormHttps(String url) {
		return new Https(url, "POST").header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	}

	public Https method(String method) {
		this.method = method;
		return this;
	}

	/** adds a parameter; null values are skipped */
	public Https param(String name, Object value) {
		paramer.add(name, value == null ? null : String.valueOf(value));
		return this;
	}

	public Https header(String name, String value) {
		header.put(name, value);
		return this;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public Paramer getParamer() {
		return paramer;
	}

	/** logs method, url, status, time and body of each request */
	public Https debug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/** kept for the callers; it changes nothing */
	public Https uriOptionOpen() {
		return this;
	}

	public Https connectTimeout(int ms) {
		this.connectTimeout = ms;
		return this;
	}

	public Https withReadTimeout(int ms) {
		this.readTimeout = ms;
		return this;
	}

	/** tries n more times after an IOException */
	public Https retry(int n) {
		this.retry = n;
		return this;
	}

	/** execute() leaves the response unread for getInputStream() */
	public Https onlyIs() {
		this.onlyIs = true;
		return this;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	/** execute() copies the response into os */
	public Https bos(OutputStream os) {
		this.bos = os;
		return this;
	}

	/** sends multipart/form-data: params become fields, UpFile bodies file parts */
	public Https upFile() {
		this.upFile = true;
		return this;
	}

	public Https body(String body) {
		this.body = body;
		return this;
	}

	public Https body(byte[] body) {
		this.body = body;
		return this;
	}

	public Https body(InputStream body) {
		this.body = body;
		return this;
	}

	public Https body(UpFile file) {
		return body(new UpFile[] { file });
	}

	/**
	 * Any file body switches the request to multipart.
	 */
	public Https body(UpFile[] files) {
		this.body = files;
		this.upFile = true;
		return this;
	}

	/** the response body as text; null with onlyIs() or bos() */
	public String execute() throws IOException {
		byte[] bs = query();
		// charset is the one send() read from the response Content-Type, and UTF-8 when there is
		// none.
		return bs == null ? null : new String(bs, charset);
	}

	/** the response body as bytes; null with onlyIs() or bos() */
	public byte[] query() throws IOException {
		List<String> urls = new ArrayList<String>();
		Matcher m = FAILOVER.matcher(url);
		if (m.find()) {
			for (String hp : m.group(1).split(",")) {
				if (!hp.trim().isEmpty()) urls.add(url.substring(0, m.start()) + hp.trim() + url.substring(m.end()));
			}
		} else {
			urls.add(url);
		}
		IOException last = null;
		// This makes retry+1 rounds, each trying the hosts in order; the first success returns.
		for (int i = 0; i <= retry; i++) {
			for (String u : urls) {
				try {
					return send(u);
				} catch (IOException e) {
					last = e;
					// a server that answered is not skipped for the next one
					if (responseStatus != -1) break;
				}
			}
		}
		throw last;
	}

	private byte[] send(String target) throws IOException {
		// Reset for every attempt, so a status from an earlier host cannot decide the failover for
		// this one.
		responseStatus = -1;
		charset = "UTF-8";
		long start = System.currentTimeMillis();
		String query = paramer.encode();
		String contentType = header.get("Content-Type");
		byte[] form = null;
		String boundary = null;
		if (upFile) {
			// The boundary comes from nanoTime, so it differs from call to call.
			boundary = "----SmlBoundary" + Long.toHexString(System.nanoTime());
			contentType = "multipart/form-data; boundary=" + boundary;
		} else if (body != null || method.equals("GET")) {
			if (!query.isEmpty()) target = target + (target.contains("?") ? "&" : "?") + query;
			// A non-text body cannot be form-urlencoded, so that content type is replaced.
			if (body != null && !(body instanceof String) && contentType != null && contentType.contains("form-urlencoded")) {
				contentType = "application/octet-stream";
			}
		} else if (!query.isEmpty()) {
			// A request without a body sends its params, UTF-8 encoded, as the request body.
			form = query.getBytes(StandardCharsets.UTF_8);
		}
		requestUrl = target;
		String text = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			for (Map.Entry<String, String> entry : header.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			// This is set after the header loop so it overrides the header value, for example with
			// the multipart boundary.
			if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
			if (upFile || body != null || form != null) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				if (upFile) {
					writeMultipart(os, boundary);
				} else if (body instanceof InputStream) {
					IOUtils.copy(os, (InputStream) body);
				} else {
					os.write(form != null ? form : body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body);
				}
				// The body must be complete before getResponseCode() reads the response.
				os.close();
			}
			// This status is read before getInputStream(). That call throws for error statuses,
			// and because responseStatus is already set, query() stops instead of trying other
			// hosts.
			responseStatus = conn.getResponseCode();
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				// "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1.
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim().replace("\"", "");
			}
			InputStream is = conn.getInputStream();
			if (onlyIs) {
				// The stream is left open for the caller, who must close it.
				inputStream = is;
				return null;
			}
			try {
				if (bos != null) {
					// bos is only flushed, never closed.
					IOUtils.copy(bos, is);
					return null;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				IOUtils.copy(out, is);
				byte[] bs = out.toByteArray();
				if (debug) text = new String(bs, charset);
				return bs;
			} finally {
				is.close();
			}
		} finally {
			// The log line is also written on failure; text is then null.
			if (debug) {
				LoggerHelper.getLogger().info(Https.class, new StringBuilder(method).append(" ").append(target).append(" status[")
					.append(responseStatus).append("] ").append(System.currentTimeMillis() - start).append("ms ").append(text).toString());
			}
		}
	}

	private void writeMultipart(OutputStream os, String boundary) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Names and values are written verbatim, with no escaping.
		for (String[] p : paramer.params) {
			sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(p[0])
				.append("\"\r\n\r\n").append(p[1]).append("\r\n");
		}
		os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (body instanceof UpFile[]) {
			for (UpFile f : (UpFile[]) body) {
				os.write(new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f.fieldName)
					.append("\"; filename=\"").append(f.filename).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.toString().getBytes(StandardCharsets.UTF_8));
				// File streams are read to the end but not closed here.
				IOUtils.copy(os, f.content);
				os.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
	}

	/** last HTTP status; -1 when there was no response */
	public int getResponseStatus() {
		return responseStatus;
	}

	/** the url of the last request, with its query */
	public String getUrl() {
		return requestUrl;
	}

	/** the request parameters in their order */
	public static class Paramer {
		private final List<String[]> params = new ArrayList<String[]>();

		public Paramer add(String name, String value) {
			// Null values are dropped; repeated names are all kept, in order.
			if (value != null) params.add(new String[] { name, value });
			return this;
		}

		private String encode() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (String[] p : params) {
				if (sb.length() > 0) sb.append("&");
				// URLEncoder writes a space as '+'.
				sb.append(URLEncoder.encode(p[0], "UTF-8")).append("=").append(URLEncoder.encode(p[1], "UTF-8"));
			}
			return sb.toString();
		}
	}

	/** a file part of a multipart request */
	public static class UpFile {
		private final String fieldName;
		private final String filename;
		private final InputStream content;

		public UpFile(String fieldName, String filename, InputStream content) {
			this.fieldName = fieldName;
			this.filename = filename;
			this.content = content;
		}
	}

	/** user and password for HTTP and SOCKS proxies */
	public static class BasicAuthenticator extends Authenticator {
		private final String user;
		private final String password;

		public BasicAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// password must not be null.
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}

	/** standard Base64 (RFC 4648 alphabet, padded, no line breaks) */
	public static class Base64 {
		public static String encode(byte[] bs) {
			return java.util.Base64.getEncoder().encodeToString(bs);
		}

		public static String encode(String text) {
			return encode(text.getBytes(StandardCharsets.UTF_8));
		}

		public static byte[] decode(String text) {
			return java.util.Base64.getDecoder().decode(text);
		}

		public static String decodeString(String text) {
			return new String(decode(text), StandardCharsets.UTF_8);
		}
	}
}
