package org.hw.sml.manager.support.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.hw.sml.redis.RedisTemplate;
import org.junit.Test;

public class RemoteStoreTest {

	@Test
	public void setGetKeysDeleteUnderPrefix() {
		// A Redis server must be listening on local port 6379.
		RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
		RemoteStore store = new RemoteStore();
		store.setRedisTemplate(rt);
		store.set("test:a", "1");
		store.set("test:b", 2);
		// In Redis the key carries the store: prefix, while keys() below returns it without the
		// prefix.
		assertEquals("1", rt.get("store:test:a"));
		// A non-string value comes back as the same Integer.
		assertEquals(2, store.get("test:b"));
		assertEquals(new HashSet<String>(Arrays.asList("test:a", "test:b")), store.keys("test:*"));
		store.del("test:a", "test:b");
		assertFalse(store.exists("test:a"));
		assertTrue(store.keys("test:*").isEmpty());
		store.qadd("test:q", "x");
		assertEquals(1, store.qsize("test:q"));
		assertEquals("x", store.qpoll("test:q"));
		assertNull(store.qpoll("test:q"));
		rt.destroy();
	}
}
