package org.hw.sml.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed form of schema://[username[:password]@]host[:port][/path][?k=v&amp;k=v...].
 * The path never keeps its leading '/' (but file:///abs keeps it); query values are taken verbatim.
 */
public class Urls {
	private final String url;
	private String schema;
	private String username;
	private String password;
	private String host;
	private int port;
	private String path;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public Urls(String url) {
		this.url = url;
		String rest = url;
		// Without "://" the schema stays null and the whole text is treated as authority and path.
		int i = rest.indexOf("://");
		if (i >= 0) {
			schema = rest.substring(0, i);
			rest = rest.substring(i + 3);
		}
		// The query is cut off first, so a '/' inside a query value never ends up in the path.
		i = rest.indexOf('?');
		if (i >= 0) {
			for (String pair : rest.substring(i + 1).split("&")) {
				if (pair.isEmpty()) continue;
				int j = pair.indexOf('=');
				// "a&b=1&c=" gives a="", b="1", c="". A repeated key keeps the last value, and
				// nothing is decoded.
				params.put(j < 0 ? pair : pair.substring(0, j), j < 0 ? "" : pair.substring(j + 1));
			}
			rest = rest.substring(0, i);
		}
		i = rest.indexOf('/');
		if (i >= 0) {
			// file:///abs/dir keeps its leading '/' so that it names the absolute directory
			path = rest.substring("file".equals(schema) && i == 0 ? 0 : i + 1);
			rest = rest.substring(0, i);
		}
		// Splitting at the last '@' lets the password contain '@': "u:p@ss@h" gives password
		// "p@ss".
		i = rest.lastIndexOf('@');
		if (i >= 0) {
			String userinfo = rest.substring(0, i);
			rest = rest.substring(i + 1);
			// Splitting at the first ':' lets the password contain ':'.
			int j = userinfo.indexOf(':');
			username = j < 0 ? userinfo : userinfo.substring(0, j);
			password = j < 0 ? null : userinfo.substring(j + 1);
		}
		port = defaultPort(schema);
		i = rest.lastIndexOf(':');
		if (i >= 0) {
			try {
				// A non-numeric port keeps the schema default, but the text after ':' is still cut
				// from the host.
				port = Integer.parseInt(rest.substring(i + 1));
			} catch (NumberFormatException e) {
				// not a number: keep the schema default
			}
			rest = rest.substring(0, i);
		}
		host = rest.isEmpty() ? null : rest;
	}

	public static Urls newUrls(String url) {
		return new Urls(url);
	}

	/**
	 * the same grammar as newUrls, for file-system urls
	 */
	public static Urls newFtpUrls(String url) {
		return new Urls(url);
	}

	private static int defaultPort(String schema) {
		if ("http".equals(schema)) return 80;
		if ("https".equals(schema)) return 443;
		if ("ftp".equals(schema)) return 21;
		if ("sftp".equals(schema)) return 22;
		if ("socks".equals(schema)) return 1080;
		// Unknown schemes give -1.
		return -1;
	}

	public String getUrl() {
		return url;
	}

	public String getSchema() {
		return schema;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * the text after the authority, without its leading '/' and the query; null when absent
	 */
	public String getPath() {
		return path;
	}

	/**
	 * the non-empty segments of the path
	 */
	public List<String> getPaths() {
		List<String> paths = new ArrayList<String>();
		if (path != null) {
			for (String p : path.split("/")) {
				if (!p.isEmpty()) paths.add(p);
			}
		}
		return paths;
	}

	/**
	 * the directory part of the path: up to its last '/', or "" when it has none
	 */
	public String getPrePath() {
		if (path == null) return null;
		int i = path.lastIndexOf('/');
		// "a/b/c.txt" gives "a/b", and "c.txt" gives "".
		return i < 0 ? "" : path.substring(0, i);
	}

	/**
	 * the part of the path after its last '/'
	 */
	public String getLastPath() {
		// With no '/' the whole path is returned.
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * the live query parameters in their order
	 */
	public Map<String, String> getParams() {
		// Changes to this map are seen by get().
		return params;
	}

	/**
	 * the parameter, or def when it is missing or empty
	 */
	public String get(String key, String def) {
		String value = params.get(key);
		return value == null || value.isEmpty() ? def : value;
	}

	/**
	 * the parameter converted to type, or null
	 */
	public <T> T get(String key, Class<T> type) {
		return get(key, null, type);
	}

	/**
	 * the parameter converted to type (primitive classes too), or def when it is missing or empty
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T def, Class<T> type) {
		String value = params.get(key);
		return value == null || value.isEmpty() ? def : (T) ClassUtil.convertValueToRequiredType(value, type);
	}
}
