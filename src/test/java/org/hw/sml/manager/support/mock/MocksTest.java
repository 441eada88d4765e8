package org.hw.sml.manager.support.mock;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MocksTest {

	/**
	 * eval evaluates nothing: it returns the string as given and keeps the caller's context.
	 */
	@Test
	public void evalReturnsStringAndKeepsContext() {
		Mocks mocks = new Mocks();
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("a", 1);
		assertEquals("#{a}+1", mocks.eval("#{a}+1", context));
		assertEquals(1, context.get("a"));
		// A null context and the one-argument form also give the string back unchanged.
		assertEquals("x", mocks.eval("x", null));
		assertEquals("y", mocks.eval("y"));
	}
}
