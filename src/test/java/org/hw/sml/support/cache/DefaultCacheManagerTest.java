package org.hw.sml.support.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefaultCacheManagerTest {

	@Test
	public void setGetExpireRemove() throws Exception {
		CacheManager cache = DefaultCacheManager.newInstance();
		cache.set("kv:a", "1", 0);
		cache.set("kv:b", "2", 1);
		cache.set("other", "3", -1);
		assertEquals("2", cache.get("kv:b"));
		assertEquals(2, cache.getKeyStart("kv:").size());

		Thread.sleep(1100);
		assertNull(cache.get("kv:b"));
		assertEquals("1", cache.get("kv:a"));
		assertTrue(cache.contain("other"));

		cache.set("other", null, 0);
		assertFalse(cache.contain("other"));
		cache.set("kv:c", "4", 0);
		cache.remove("kv:c");
		assertNull(cache.get("kv:c"));
	}

	@Test
	public void clearKeyStart() {
		CacheManager cache = DefaultCacheManager.newInstance();
		cache.set("kv:a", "1", 0);
		cache.set("kv:b", "2", 0);
		cache.set("k", "3", 0);
		assertEquals(2, cache.clearKeyStart("kv:"));
		assertTrue(cache.getKeyStart("kv:").isEmpty());
		assertEquals("3", cache.get("k"));
		assertEquals(1, cache.clear());
	}
}
