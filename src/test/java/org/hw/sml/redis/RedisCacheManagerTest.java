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
		// Needs a Redis server on the local default port 6379.
		RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
		RedisCacheManager cache = new RedisCacheManager();
		cache.setDelegateRedisTemplate(rt);
		cache.init();
		CacheManager cm = cache;
		cm.set("test:a", "1", 0);
		cm.set("test:b", 2, 1);
		cm.set("test:x", new Object(), 0);
		// Cache keys are stored in Redis under the "sml:cache:" prefix.
		assertEquals(Integer.valueOf(2), rt.get("sml:cache:test:b"));
		// A time of 0 sets no expiry, so Redis reports ttl -1.
		assertEquals(Long.valueOf(-1), rt.ttl("sml:cache:test:a"));
		// A plain Object is not kept, so only test:a and test:b count below.
		assertFalse(cm.contain("test:x"));
		assertEquals(2, cm.getKeyStart("test:").size());

		// 2.1 s outlives the 1 s expiry given to test:b.
		Thread.sleep(2100);
		assertNull(cm.get("test:b"));
		assertEquals(Collections.singletonMap("test:a", "1"), cm.getKeyStart("test:"));
		cm.set("test:c", "3", 0);
		cm.remove("test:c");
		assertFalse(cm.contain("test:c"));
		cm.set("test:c", "3", 0);
		assertEquals(2, cm.clearKeyStart("test:"));
		assertTrue(rt.keys("sml:cache:test:*").isEmpty());
		cm.destroy();
	}
}
