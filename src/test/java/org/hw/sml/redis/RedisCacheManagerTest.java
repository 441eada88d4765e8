package org.hw.sml.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.hw.sml.support.cache.CacheManager;
import org.junit.Test;

public class RedisCacheManagerTest {

	@Test
	public void storesAndExpiresInRedis() throws Exception {
		RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
		RedisCacheManager cache = new RedisCacheManager();
		cache.setDelegateRedisTemplate(rt);
		cache.init();
		CacheManager cm = cache;
		cm.set("i8:a", "1", 0);
		cm.set("i8:b", 2, 1);
		cm.set("i8:x", new Object(), 0);
		assertEquals(Integer.valueOf(2), rt.get("sml:cache:i8:b"));
		assertEquals(Long.valueOf(-1), rt.ttl("sml:cache:i8:a"));
		assertFalse(cm.contain("i8:x"));
		assertEquals(2, cm.getKeyStart("i8:").size());

		Thread.sleep(2100);
		assertNull(cm.get("i8:b"));
		assertEquals(Collections.singletonMap("i8:a", "1"), cm.getKeyStart("i8:"));
		cm.set("i8:c", "3", 0);
		cm.remove("i8:c");
		assertFalse(cm.contain("i8:c"));
		cm.set("i8:c", "3", 0);
		assertEquals(2, cm.clearKeyStart("i8:"));
		assertTrue(rt.keys("sml:cache:i8:*").isEmpty());
		cm.destroy();
	}
}
