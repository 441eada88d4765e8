package org.hw.sml.net.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IptablesNetFilterTest {

	@Test
	public void rulesDecideClientsTargetsUsersAndProxies() {
		// Rules are separated by | or by a newline.
		NetFilter filter = new IptablesNetFilter("input 127.0.0.0/8 * accept|input 127.0.0.9 * reject"
				+ "\noutput 10.0.0.0/8 (80, 443) accept|output 10.0.0.5 * reject|output 192.168.1.1 22 force"
				+ "|user alice,bob carol -|forward 172.16.0.0/12 * socks://127.0.0.1:1080"
				+ "|meta allow-times (* * * ? * *) on|meta rate 7 on");
		// the first connection of an accepted client passes
		assertTrue(filter.allow("127.0.0.1"));
		assertTrue(filter.allow("127.0.0.1"));
		assertFalse(filter.allow("127.0.0.9"));
		assertFalse(filter.allow("8.8.8.8"));

		assertTrue(filter.allowTarget("10.1.2.3", 443));
		assertFalse(filter.allowTarget("10.1.2.3", 8080));
		assertFalse(filter.allowTarget("10.0.0.5", 80));
		assertTrue(filter.allowTarget("192.168.1.1", 22));
		assertFalse(filter.allowTarget("192.168.1.1", 23));

		assertTrue(filter.allowUser("alice"));
		assertFalse(filter.allowUser("carol"));
		// carol, from the second list, is refused, as is dave, who is listed nowhere.
		assertFalse(filter.allowUser("dave"));

		assertEquals("socks://127.0.0.1:1080", filter.getProxyServer("172.20.0.1", 80));
		assertNull(filter.getProxyServer("10.1.1.1", 80));
		// The meta rate value is read back under the key RATE.
		assertEquals(7, (int) filter.get("RATE", 100, Integer.class));
	}

	@Test
	public void allowTimesOutsideTheWindowAdmitsOnlyListedUsers() {
		// February 30th never comes
		NetFilter filter = new IptablesNetFilter("meta allow-times (* * * 30 2 ?:aa,cc) on");
		// Outside the window, only the users after the colon pass.
		assertTrue(filter.allowUser("aa"));
		assertFalse(filter.allowUser("bb"));
	}
}
