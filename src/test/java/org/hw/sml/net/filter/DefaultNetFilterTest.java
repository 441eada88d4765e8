package org.hw.sml.net.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.hw.sml.net.model.Ipv4Ranges;
import org.junit.Test;

public class DefaultNetFilterTest {

	@Test
	public void ipv4RangeShapes() {
		// One string can mix from-to ranges, CIDR blocks, * octets and single addresses, separated
		// by commas.
		Ipv4Ranges ranges = new Ipv4Ranges("192.168.1.10-192.168.1.20,10.0.0.0/8,172.16.*.*,8.8.8.8");
		assertTrue(ranges.contains("192.168.1.15"));
		assertFalse(ranges.contains("192.168.1.21"));
		assertTrue(ranges.contains("10.255.255.255"));
		assertFalse(ranges.contains("11.0.0.0"));
		assertTrue(ranges.contains("172.16.200.3"));
		assertFalse(ranges.contains("172.17.0.1"));
		assertTrue(ranges.contains("8.8.8.8"));
		assertFalse(ranges.contains("8.8.8.9"));
		// 25* is 25 and 250-255, within the last octet
		ranges = new Ipv4Ranges("10.0.0.25*");
		assertTrue(ranges.contains("10.0.0.255"));
		assertFalse(ranges.contains("10.0.1.2"));
	}

	@Test
	public void allowAndDenyDecisions() {
		// With a null allow list, every client and every target passes.
		NetFilter open = new DefaultNetFilter(null);
		assertTrue(open.allow("1.2.3.4"));
		assertTrue(open.allowTarget("1.2.3.4", 80));

		// The arguments are allowed clients, allowed targets and allowed ports, then denied
		// clients, targets and ports, as the checks below show.
		NetFilter filter = new DefaultNetFilter("127.0.0.0/8", "10.0.0.0/8", "80,8000-8100", "127.0.0.9", "10.0.0.9", "8080");
		assertTrue(filter.allow("127.0.0.1"));
		assertFalse(filter.allow("192.168.0.1"));
		// deny wins over allow
		assertFalse(filter.allow("127.0.0.9"));
		assertTrue(filter.allowTarget("10.1.1.1", 80));
		assertTrue(filter.allowTarget("10.1.1.1", 8050));
		assertFalse(filter.allowTarget("10.1.1.1", 443));
		// 8080 lies inside 8000-8100, but the denied port wins.
		assertFalse(filter.allowTarget("10.1.1.1", 8080));
		assertFalse(filter.allowTarget("10.0.0.9", 80));
		assertFalse(filter.allowTarget("11.0.0.1", 80));
		// a refused client is still counted
		assertTrue(filter.getClientMap().containsKey("192.168.0.1"));
	}
}
