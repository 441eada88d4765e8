package org.hw.sml.manager.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.model.Pages;
import org.hw.sml.manager.model.Request;
import org.hw.sml.manager.model.Uploader;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;

/**
 * The servlet side of the web tools: reading requests, writing responses.
 */
public class WebTools extends org.hw.sml.tools.WebTools {

	/**
	 * The body is read once per request and kept under this attribute.
	 */
	private static final String REQUEST_BODY = WebTools.class.getName() + ".requestBody";

	/**
	 * name to value, several values joined with ","
	 */
	public static Map<String, String> toMap(HttpServletRequest request) {
		Map<String, String> result = MapUtils.newLinkedHashMap();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String[] values = request.getParameterValues(name);
			result.put(name, values == null ? request.getParameter(name) : String.join(",", values));
		}
		return result;
	}

	public static String getRequestBody(HttpServletRequest request) throws IOException {
		String body = (String) request.getAttribute(REQUEST_BODY);
		if (body == null) {
			String charset = request.getCharacterEncoding();
			body = IOUtils.toString(request.getInputStream(), charset == null ? "UTF-8" : charset);
			request.setAttribute(REQUEST_BODY, body);
		}
		return body;
	}

	/**
	 * a JSON object body flattened, else a form body decoded; always a new mutable map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getRequestBodyMap(HttpServletRequest request) throws IOException {
		String body = getRequestBody(request).trim();
		Map<String, String> result = MapUtils.newLinkedHashMap();
		if (body.startsWith("{")) {
			Map<String, Object> map = fromGson(body, Map.class);
			if (map != null) {
				result.putAll(SmlTools.rebuildSimpleKv(map));
			}
		} else if (body.length() > 0) {
			for (String kv : body.split("&")) {
				String[] pair = kv.split("=", 2);
				result.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
		}
		return result;
	}

	public static String getRemoteIp(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (SmlTools.isNotEmpty(ip)) {
			return ip.split(",")[0].trim();
		}
		ip = request.getHeader("X-Real-IP");
		return SmlTools.isNotEmpty(ip) ? ip : request.getRemoteAddr();
	}

	/**
	 * null for a blank or unparsable text
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			return JsonMapperFactory.createJsonMapper().toObj(json, clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The first file part of a multipart/form-data body; the other parts become fields.
	 */
	public static Uploader uploader(HttpServletRequest request) throws Exception {
		String contentType = request.getContentType();
		int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (bi < 0) {
			throw new IllegalArgumentException("not a multipart/form-data request");
		}
		String boundary = contentType.substring(bi + 9).split(";")[0].replace("\"", "").trim();
		byte[] body = IOUtils.toBytes(request.getInputStream(), null);
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		Map<String, String> fields = MapUtils.newLinkedHashMap();
		String filename = null;
		InputStream is = null;
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headStart);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headStart);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, headStart, headEnd - headStart, "UTF-8");
			// the content ends with the CRLF before the next delimiter
			int contentStart = headEnd + 4, contentLength = next - 2 - contentStart;
			String name = headValue(head, "name");
			String fn = headValue(head, "filename");
			if (fn != null && is == null) {
				filename = fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
				is = new ByteArrayInputStream(body, contentStart, contentLength);
			} else if (fn == null && name != null) {
				fields.put(name, new String(body, contentStart, contentLength, "UTF-8"));
			}
			start = next;
		}
		return new Uploader(filename, is, fields);
	}

	private static String headValue(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] bs, byte[] target, int from) {
		outer: for (int i = from; i <= bs.length - target.length; i++) {
			for (int j = 0; j < target.length; j++) {
				if (bs[i + j] != target[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * page (default 1) and limit (default 10) of the request
	 */
	public static Pages buildPages(Request request) {
		return new Pages(Integer.parseInt(MapUtils.get(request.getParams(), "page", "1")), Integer.parseInt(MapUtils.get(request.getParams(), "limit", "10")));
	}

	/**
	 * A String as it is, anything else as JSON; UTF-8 bytes either way.
	 */
	public static void print(HttpServletResponse response, Object obj) throws IOException {
		if (response.getContentType() == null) {
			response.setContentType("application/json");
		}
		response.setCharacterEncoding("UTF-8");
		String text = obj instanceof String ? (String) obj : JsonMapperFactory.createJsonMapper().toJson(obj);
		OutputStream os = response.getOutputStream();
		os.write(text == null ? new byte[0] : text.getBytes("UTF-8"));
		os.flush();
	}

	public static void exportPreDone(String filename, String userAgent, HttpServletResponse response) throws IOException {
		String name = encode(filename);
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name);
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
