/*
 * Holds one account parsed from a colon-separated line of user, password, notOnlyOne, maxActive,
 * enabled, ip, comma-separated ips and time, with defaults for missing trailing fields. It also
 * tracks a last-access time and a growing set of IPs. compareTo puts the most recently accessed
 * user first.
 */
package org.hw.socks.server.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.Strings;

public class User implements Comparable<User>, Serializable {

	private static final long serialVersionUID = 1926889095980647761L;

	private String user;
	private String password;
	private boolean notOnlyOne;
	private String ip;
	private int maxActive;
	private boolean enabled;
	private String time;

	public User() {
		super();
	}

	public User with(String auth) {
		init(auth);
		return this;
	}

	private void init(String auth) {
		// For example, "bob:pw" gives password "pw", notOnlyOne false, maxActive 50, enabled true,
		// an empty ip and the current time. "bob" alone uses "bob" as the password. A non-numeric
		// fourth field throws NumberFormatException. Boolean fields are true only for "true" in
		// any letter case.
		String[] ss = auth.split(":");
		user = ss[0];
		password = ss.length >= 2 ? ss[1] : ss[0];
		notOnlyOne = Boolean.valueOf(ss.length >= 3 ? ss[2] : "false");
		maxActive = ss.length >= 4 ? Integer.parseInt(ss[3]) : 50;
		enabled = Boolean.valueOf(ss.length >= 5 ? ss[4] : "true");
		// ip is assigned directly here, so unlike setIp it does not enter the ips set.
		ip = ss.length >= 6 ? ss[5] : "";
		setIps(ss.length >= 7 ? ss[6] : null);
		time = ss.length >= 8 ? ss[7] : DateTools.getFormatTime(new Date(), "yyyyMMddHHmmss");
	}

	public User(String auth) {
		init(auth);
	}

	private Date lastAccess = new Date();
	private Set<String> ips = new HashSet<String>();

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isNotOnlyOne() {
		return notOnlyOne;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * The set only grows, so earlier IPs stay listed after ip changes.
	 */
	public void setIp(String ip) {
		this.ip = ip;
		if (ip != null)
			ips.add(ip);
	}

	public void setIps(String ip) {
		if (SmlTools.isEmpty(ip))
			return;
		for (String i : ip.split(","))
			ips.add(i);
	}

	public int getMaxActive() {
		return maxActive;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getIps() {
		// Comes from a HashSet, so the joined order is not fixed.
		return Strings.join(ips.toArray(new String[] {}), ",");
	}

	public String getIpss() {
		return Strings.join(ips.toArray(new String[] {}), "\n");
	}

	public Set<String> ips() {
		return ips;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTime() {
		return time;
	}

	public Date getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(Date lastAccess) {
		this.lastAccess = lastAccess;
	}

	@Override
	public int compareTo(User o) {
		if (o.getLastAccess().getTime() > getLastAccess().getTime())
			return 1;
		else if (o.getLastAccess().getTime() < getLastAccess().getTime())
			return -1;
		return 0;
	}
}
