/*
 * Holds a list of PortRange built from comma-separated expressions, and reports whether a port
 * lies in any of them.
 */
package org.hw.sml.net.model;

import java.util.List;

import org.hw.sml.tools.MapUtils;

public class PortRanges {
	private String[] ranges;
	List<PortRange> portRanges = MapUtils.newArrayList();
	private boolean execute;

	public PortRanges(String elpRanges) {
		this.ranges = elpRanges.split(",");
		init();
	}

	public PortRanges(String[] elpRanges) {
		this.ranges = elpRanges;
		init();
	}

	/**
	 * Unlike Ipv4Ranges, nothing here catches an exception thrown while building a PortRange, so
	 * one bad entry fails the whole construction.
	 */
	private void init() {
		if (!execute) {
			for (String range : ranges) {
				this.portRanges.add(new PortRange(range));
			}
		} else {
			return;
		}
	}

	/**
	 * Returns false when the list is empty.
	 */
	public boolean contains(int port) {
		for (PortRange range : portRanges) {
			if (range.contains(port))
				return true;
		}
		return false;
	}
}
