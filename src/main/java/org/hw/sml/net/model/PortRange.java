package org.hw.sml.net.model;

/**
 * A port range: "*" or empty for all ports, "a-b" inclusive, or a single port.
 */
public class PortRange {
	private int start = 0;
	private int end = 65535;

	public PortRange(String elp) {
		elp = elp.trim();
		if (elp.isEmpty() || elp.equals("*")) {
			return;
		}
		int idx = elp.indexOf('-');
		if (idx > 0) {
			start = Integer.parseInt(elp.substring(0, idx).trim());
			end = Integer.parseInt(elp.substring(idx + 1).trim());
		} else {
			start = end = Integer.parseInt(elp);
		}
	}

	public boolean contains(int port) {
		return start <= port && port <= end;
	}
}
