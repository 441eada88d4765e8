package org.hw.sml.manager.support.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.hw.sml.manager.support.tools.Stores;
import org.junit.Test;

public class NativeStoreTest {

	@Test
	public void currentStoreKeepsListsAndDeletes() {
		Store store = Stores.currentStore();
		// Clears keys left by an earlier run, since the current store may outlive a test.
		store.del("t:1", "t:2");
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put("a", 1);
		store.set("t:1", value);
		store.set("t:2", "two");
		assertEquals(value, store.get("t:1"));
		assertTrue(store.exists("t:2"));
		// containsAll is used because other keys under t: may already exist.
		assertTrue(store.keys("t:*").containsAll(java.util.Arrays.asList("t:1", "t:2")));
		store.del("t:1");
		assertNull(store.get("t:1"));
		assertFalse(store.keys("t:*").contains("t:1"));
		store.del("t:2");
		// "t:??" is "dDo/Pw==" in Base64
		store.set("t:??", "three");
		assertEquals("three", store.get("t:??"));
		assertTrue(store.keys("t:*").contains("t:??"));
		store.del("t:??");
	}
}
