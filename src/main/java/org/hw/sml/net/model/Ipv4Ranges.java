/*
 * Holds a list of Ipv4Range built from comma-separated expressions, and reports whether an address
 * lies in any of them.
 */
package org.hw.sml.net.model;

import java.util.List;

import org.hw.sml.net.util.NetUtils;
import org.hw.sml.tools.MapUtils;

public class Ipv4Ranges {

	private String[] ranges;
	List<Ipv4Range> ipv4Ranges = MapUtils.newArrayList();
	private boolean execute;

	public Ipv4Ranges() {

	}

	public Ipv4Ranges(String rangeStrings) {
		this.ranges = rangeStrings.split(",");
		init();
	}

	public Ipv4Ranges(String[] ranges) {
		this.ranges = ranges;
		init();
	}

	/**
	 * An entry that fails to parse has its stack trace printed and is skipped, so the remaining
	 * entries still load.
	 */
	public void init() {
		if (!execute) {
			for (String range : ranges) {
				try {
					this.ipv4Ranges.add(new Ipv4Range(range));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			return;
		}
	}

	public List<Ipv4Range> getIpv4Ranges() {
		return ipv4Ranges;
	}

	public boolean contains(String ip) {
		return contains(NetUtils.ipv4ToLong(ip));
	}

	/**
	 * Returns false when the list is empty.
	 */
	public boolean contains(long ip) {
		for (Ipv4Range ipv4Range : ipv4Ranges) {
			if (ipv4Range.contains(ip))
				return true;
		}
		return false;
	}

}
