package org.hw.sml.ch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Properties;

import org.hw.sml.ch.config.DefaultConfigMgt;
import org.hw.sml.config.api.parser.ParserFactory;
import org.hw.sml.config.codec.MD5;
import org.hw.sml.redis.RedisTemplate;
import org.junit.Test;

public class ConfigRulesTest {

	@Test
	public void listenerNamesOnlyExistingConfigsWhoseMd5Differs() throws Exception {
		RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
		DefaultConfigMgt mgt = new DefaultConfigMgt();
		mgt.setRedisTemplate(rt);
		String t = "ch" + Long.toHexString(System.nanoTime());
		rt.setStr("ch:conf:" + t + ":G:a.properties", "x=ü\n");
		try {
			String md5 = MD5.getInstance().getMD5String("x=ü\n");
			assertTrue(md5.matches("[0-9a-f]{32}"));
			assertEquals("", mgt.changed("a.properties\u0002G\u0002" + md5 + "\u0002" + t + "\u0001none.properties\u0002G\u0002null\u0002" + t + "\u0001"));
			assertEquals(URLEncoder.encode("a.properties\u0002G\u0002" + t + "\u0001", "UTF-8"),
				mgt.changed("none.properties\u0002G\u0002x\u0002" + t + "\u0001a.properties\u0002G\u0002null\u0002" + t + "\u0001"));
			// no tenant is the tenant "default"
			assertEquals("", mgt.changed("a.properties\u0002G\u0002null\u0001"));
		} finally {
			rt.del("ch:conf:" + t + ":G:a.properties");
		}
	}

	@Test
	public void parserFollowsTheDataIdSuffix() throws Exception {
		Properties yaml = ParserFactory.create("app.yml").getProperties("sml:\n  server:\n    port: 81\n");
		assertEquals("81", String.valueOf(yaml.get("sml.server.port")));
		assertEquals("a b", ParserFactory.create("app.properties").getProperties("k=a\\u0020b").getProperty("k"));
		assertEquals("a\\u0020b", ParserFactory.create("app.txt").getProperties("k = a\\u0020b \n").getProperty("k"));
	}
}
