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
		RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
		RemoteStore store = new RemoteStore();
		store.setRedisTemplate(rt);
		store.set("i8:a", "1");
		store.set("i8:b", 2);
		assertEquals("1", rt.get("store:i8:a"));
		assertEquals(2, store.get("i8:b"));
		assertEquals(new HashSet<String>(Arrays.asList("i8:a", "i8:b")), store.keys("i8:*"));
		store.del("i8:a", "i8:b");
		assertFalse(store.exists("i8:a"));
		assertTrue(store.keys("i8:*").isEmpty());
		store.qadd("i8:q", "x");
		assertEquals(1, store.qsize("i8:q"));
		assertEquals("x", store.qpoll("i8:q"));
		assertNull(store.qpoll("i8:q"));
		rt.destroy();
	}
}
