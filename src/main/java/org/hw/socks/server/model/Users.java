/*
 * Registers users by name, alongside a per-user Access ledger, both in concurrent maps. Users are
 * built from newline-separated auth lines in User's colon format. The class authenticates users,
 * binds a first client IP, refuses a user over the daily download cap, and builds sorted listings.
 * access() creates the Access ledger on first use, and the proxy later looks it up by username to
 * count traffic.
 */
package org.hw.socks.server.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.net.filter.NetFilter;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;

public class Users implements Serializable {

	private static final long serialVersionUID = 6266262370855391696L;
	private Map<String, User> users = MapUtils.newConcurrentHashMap();
	private Map<String, Access> accesses = MapUtils.newConcurrentHashMap();

	public Users() {
		super();
	}

	public Users with(String auths) {
		// Blank lines are skipped by add. A later line with the same user name replaces the
		// earlier one.
		for (String auth : auths.split("\n"))
			add(auth.trim());
		return this;
	}

	public Users(String auths) {
		for (String auth : auths.split("\n"))
			add(auth.trim());
	}

	/**
	 * 增加用户
	 * 
	 * @param auth authorization格式: 用户名:密码
	 */
	public void add(String auth) {
		if (SmlTools.isEmpty(auth))
			return;
		User user = new User().with(auth);
		users.put(user.getUser(), user);
	}

	/**
	 * Returns false for an unknown user, a disabled user or a null password.
	 */
	public boolean matcher(String username, String password) {
		User user = this.users.get(username);
		if (user != null) {
			if (user.isEnabled() && password != null) {
				if (user.getPassword().equals(password))
					return true;
			}
		}
		return false;
	}

	public User getUser(String name) {
		return this.users.get(name);
	}

	/**
	 * The user must already exist, since getUser's result is dereferenced. The first IP seen is
	 * bound when none is set. A later, different IP is allowed only if notOnlyOne is true, and the
	 * binding is kept either way. lastAccess is updated even when the result is false.
	 */
	public boolean regesterIp(String username, String ip) {
		boolean flag = true;
		User user = getUser(username);
		user.setLastAccess(new Date());
		if (SmlTools.isNotEmpty(user.getIp()) && !user.getIp().equals(ip)) {
			flag = user.isNotOnlyOne();
		}
		if (SmlTools.isEmpty(user.getIp())) {
			user.setIp(ip);
		}
		return flag;
	}

	/**
	 * An empty ip is not null, so users without a bound IP map under "". Users sharing an IP keep
	 * only the last one iterated.
	 */
	public Map<String, String> getIpUserMapper() {
		Map<String, String> result = MapUtils.newHashMap();
		for (Map.Entry<String, User> entry : users.entrySet()) {
			if (entry.getValue().getIp() != null)
				result.put(entry.getValue().getIp(), entry.getKey());
		}
		return result;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, User> entry : users.entrySet()) {
			User user = entry.getValue();
			// Writes the fields in the same order as User.init parses them, so the output can be
			// fed back through with() or the String constructor.
			sb.append(user.getUser() + ":" + user.getPassword() + ":" + user.isNotOnlyOne() + ":" + user.getMaxActive()
					+ ":" + user.isEnabled() + ":" + user.getIp() + ":" + user.getIps() + ":" + user.getTime())
					.append("\n");
		}
		return sb.toString().trim();
	}

	/**
	 * The cap only refuses access when rate is negative. For example, with rate -1, a cap of
	 * 1,000,000 and 1,500,000 bytes downloaded today, the result is false. With rate at 0 or
	 * above, or with no Access yet, the result is always true.
	 */
	public boolean canAccess(String username, NetFilter netFilter) {
		boolean flag = true;
		Access ac = this.accesses.get(username);
		if (ac != null) {
			long cf = netFilter.get("rateLimiter", 0L, Long.class);
			int rate = netFilter.get("rate", 100, Integer.class);
			if (rate < 0) {
				if (cf > 0 && ac.getCuurentDailyFlow() > cf) {
					return false;
				}
			}
		}
		return flag;
	}

	public Map<String, User> getUses() {
		return users;
	}

	public List<User> userList() {
		List<User> us = MapUtils.newArrayList();
		for (Map.Entry<String, User> entry : this.users.entrySet()) {
			us.add(entry.getValue());
		}
		// Uses User.compareTo, so the most recently accessed users come first.
		Collections.sort(us);
		return us;
	}

	public List<Map<String, Object>> userAccessList(String name) {
		List<Map<String, Object>> result = MapUtils.newArrayList();
		for (Map.Entry<String, Access> entry : getAccesses().entrySet()) {
			Map<String, Object> sr = MapUtils.newHashMap();
			sr.put("username", entry.getKey());
			Access access = entry.getValue();
			sr.put("clientIp", access.getCurrentIp());
			sr.put("lastAccess", DateTools.getFormatTime(access.getLastAccess(), "MM-dd HH:mm"));
			sr.put("up", access.getUp());
			sr.put("down", access.getDown());
			sr.put("flow", access.getFlow());
			sr.put("count", access.getCount());
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<String, Access.Stats> et : access.getAccessIps().entrySet()) {
				sb.append(et.getKey() + "-[" + et.getValue().getCount() + "]-["
						+ DateTools.getFormatTime(et.getValue().getLastAccess(), "MM-dd HH:mm") + "]\n");
			}
			sr.put("info", sb.toString());
			sr.put("historyHour", access.getLastHour());
			sr.put("historyDay", access.getLast90Day());
			result.add(sr);
		}
		// Passes the given field name as the sort key with "desc".
		MapUtils.sort(result, name, "desc");
		return result;
	}

	public Map<String, Access> getAccesses() {
		return accesses;
	}

	public void access(String username, String clientIp, String ip, int port) {
		// Null or blank usernames are not tracked.
		if (username == null || username.trim().length() == 0)
			return;
		Access access = accesses.get(username);
		if (access == null) {
			access = new Access();
			access.setUsername(username);
			// putIfAbsent makes two concurrent first accesses for the same user share one Access
			// ledger.
			Access first = accesses.putIfAbsent(username, access);
			if (first != null)
				access = first;
		}
		access.setCurrentIp(clientIp);
		access.access(ip, port);
	}
}
