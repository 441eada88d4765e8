package org.hw.sml.support.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class DefaultLisenerTest {

	@Test
	public void diffKeepsEachChangeOnce() {
		Properties stored = new Properties(), update = new Properties();
		stored.setProperty("a", "1");
		stored.setProperty("b", "2");
		update.setProperty("a", "");
		update.setProperty("b", "3");
		DefaultLisener lisener = new DefaultLisener();
		assertEquals(2, lisener.diff(stored, update).size());
		assertEquals(update, stored);
		update.setProperty("c", "4");
		assertEquals(Collections.singletonMap("c", "4"), lisener.diff(stored, update));
		update.remove("a");
		assertEquals(Collections.singletonMap("a", ""), lisener.diff(stored, update));
		assertTrue(lisener.diff(stored, update).isEmpty());
	}
}
