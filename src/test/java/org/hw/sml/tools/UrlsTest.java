package org.hw.sml.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class UrlsTest {

	/**
	 * A forward url: target host:port, listen port as path, query values holding ',', ':', '=', '?', '@' and "://".
	 */
	@Test
	public void forwardUrl() {
		String url = "forward://10.0.0.5:22/2222?timeout=360&mode=tcp,udp&proxyUrl=socks://u:p@h:1080"
			+ "&ctl:jdbcUrl=jdbc:mysql://h:3306/db?useSSL=false&stopNow=true";
		Urls urls = Urls.newUrls(url);
		assertEquals(url, urls.getUrl());
		assertEquals("forward", urls.getSchema());
		assertEquals("10.0.0.5", urls.getHost());
		assertEquals(22, urls.getPort());
		assertEquals(2222, Integer.parseInt(urls.getPath()));
		assertNull(urls.getUsername());
		assertNull(urls.getPassword());
		assertEquals("tcp,udp", urls.get("mode", "tcp"));
		assertEquals("socks://u:p@h:1080", urls.get("proxyUrl", String.class));
		assertEquals("jdbc:mysql://h:3306/db?useSSL=false", urls.getParams().get("ctl:jdbcUrl"));
		assertEquals(360, (int) urls.get("timeout", 10, Integer.class));
		assertTrue(urls.get("stopNow", false, boolean.class));
	}

	/**
	 * Userinfo, odd authorities and the schema default ports.
	 */
	@Test
	public void authority() {
		Urls socks = Urls.newUrls("socks://user:pass@0.0.0.0:1081/0?users=/path/users.txt&type=socks|ws");
		assertEquals("user", socks.getUsername());
		assertEquals("pass", socks.getPassword());
		assertEquals("0.0.0.0", socks.getHost());
		assertEquals(1081, socks.getPort());
		assertEquals("socks|ws", socks.get("type", "socks"));

		Urls redis = new Urls("redis://:pw@h");
		assertEquals("", redis.getUsername());
		assertEquals("pw", redis.getPassword());
		assertEquals("h", redis.getHost());
		assertEquals(-1, redis.getPort());

		assertEquals("shard", new Urls("shard://h1:6379,h2:6380").getSchema());
		assertEquals(1080, Urls.newUrls("socks://h").getPort());
		assertEquals(22, Urls.newUrls("sftp://u:p@h/x").getPort());
		assertEquals(80, Urls.newUrls("http://h:abc/x").getPort());
	}

	/**
	 * File-system urls: the path split into directory, last part and segments.
	 */
	@Test
	public void paths() {
		Urls sftp = Urls.newUrls("sftp://u:p@h:22/data/in/.*\\.csv?dirStrategy=default");
		assertEquals("data/in/.*\\.csv", sftp.getPath());
		assertEquals("data/in", sftp.getPrePath());
		assertEquals(".*\\.csv", sftp.getLastPath());
		assertEquals(Arrays.asList("data", "in", ".*\\.csv"), sftp.getPaths());

		Urls ftp = Urls.newFtpUrls("ftp://u:p@h:21/dir/sub/");
		assertEquals("dir/sub", ftp.getPrePath());
		assertEquals("", ftp.getLastPath());
		assertEquals(Arrays.asList("dir", "sub"), ftp.getPaths());

		Urls file = Urls.newUrls("file://h/name.txt");
		assertEquals("", file.getPrePath());
		assertEquals("name.txt", file.getLastPath());

		Urls none = Urls.newUrls("ch://localhost:9876?debug=true");
		assertNull(none.getPath());
		assertNull(none.getPrePath());
		assertNull(none.getLastPath());
		assertEquals(Collections.emptyList(), none.getPaths());
	}

	/**
	 * Typed lookups with defaults, bare and duplicate keys, and the live parameter map.
	 */
	@Test
	public void params() {
		Urls urls = Urls.newUrls("mysql://u:p@h:3306/default/test?ctl:methodInject=false&empty=&bare&maxActive=5&maxActive=20");
		assertEquals(false, urls.get("ctl:methodInject", true, boolean.class));
		assertEquals(true, urls.get("missing", true, boolean.class));
		assertEquals(7, (int) urls.get("empty", 7, int.class));
		assertNull(urls.get("empty", String.class));
		assertEquals("d", urls.get("bare", "d"));
		assertEquals("", urls.getParams().get("bare"));
		assertEquals("20", urls.getParams().get("maxActive"));

		urls.getParams().put("iptables", "a\nb");
		assertEquals("a\nb", urls.get("iptables", "x"));
		assertEquals(Arrays.asList("ctl:methodInject", "empty", "bare", "maxActive", "iptables"),
			new ArrayList<String>(urls.getParams().keySet()));
	}
}
