/*
 * Parses one space-separated rule line of the form target, ip, port, policy into fields. For
 * input, output and forward rules it also builds the IP and port ranges used for matching.
 */
package org.hw.sml.net.model;

import org.hw.sml.tools.Strings;

public class Iptable {

	private String target;
	private String ip;
	private Ipv4Ranges ipv4Ranges;
	private PortRanges portRanges;
	private String port;
	private String policy;

	public Iptable(String elp) {
		String[] elps = new Strings(elp).splitToken(' ', '(', ')');
		// With fewer than four tokens every field stays null, and Iptables skips such a line
		// because getTarget() returns null.
		if (elps.length >= 4) {
			this.target = elps[0];
			this.ip = elps[1];
			// A parenthesised port token loses its first and last characters, so "(80,443)"
			// becomes "80,443".
			this.port = elps[2].startsWith("(") ? (elps[2].substring(1,
					elps[2].length() - 1)) : elps[2];
			this.policy = elps[3];
			// Other targets such as user, flow and meta reuse the ip and port columns for user
			// lists or values, so their range objects stay null.
			if (isInput() || isOutput() || isForward()) {
				this.ipv4Ranges = new Ipv4Ranges(ip);
				this.portRanges = new PortRanges(port);
			}
		}
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * Target comparisons are exact and case-sensitive, and they need target to be set.
	 */
	public boolean isInput() {
		return (this.target.equals("input"));
	}

	public boolean isOutput() {
		return (this.target.equals("output"));
	}

	public Ipv4Ranges getIpv4Ranges() {
		return ipv4Ranges;
	}

	public PortRanges getPortRanges() {
		return portRanges;
	}

	public boolean isUser() {
		return this.target.equals("user");
	}

	public boolean isForward() {
		return this.target.equals("forward");
	}

	public boolean isFlowUp() {
		if (this.target.equals("flow") && policy.equals("up"))
			return true;
		return false;
	}

	public boolean isFlowDown() {
		if (this.target.equals("flow") && policy.equals("down"))
			return true;
		return false;
	}

	public boolean isMeta() {
		return this.target.equals("meta");
	}
}
