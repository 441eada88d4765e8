/*
 * Exposes REST resources under web/support/net that inspect and control the SOCKS servers and port
 * forwards held in the static Socks and Forwards registries, and that manage SOCKS users. The list
 * endpoints summarise each server and pass its client and target flow maps through wraper for
 * filtering and sorting. The user endpoints change a server's Users and then persist them with
 * save. register stores an account only after the mail sender reports success.
 */
package org.hw.sml.manager.support;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.hw.forward.SimpleForward;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.model.NetModel;
import org.hw.sml.manager.support.service.Sender;
import org.hw.sml.manager.support.store.Store;
import org.hw.sml.manager.support.tools.Stores;
import org.hw.sml.net.Forwards;
import org.hw.sml.net.Socks;
import org.hw.sml.net.model.Flow;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.security.CyptoUtils;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.WebTools;
import org.hw.socks.server.SocksProxyServer;
import org.hw.socks.server.model.Access;
import org.hw.socks.server.model.User;
import org.hw.socks.server.model.Users;

@Bean("sml-support-net")
@SmlResource("web/support/net")
public class NetSupportWebService {

	/**
	 * Optional; when no Sender is injected, register never sends mail and so never adds a user.
	 */
	@Inject(required = false)
	private Sender mailSender;

	/**
	 * A server that throws while being summarised is logged and left out, so the rest are still
	 * listed.
	 */
	@SmlResource("socks/list")
	public Map<String, NetModel> getSocks(@Param(value = "unActive", defaultValue = "false") boolean unActive, @Param(value = "lastMinutes", defaultValue = "10") int lastMinutes, @Param("ipLike") String ipLike, @Param(value = "orderName", defaultValue = "host") String orderName, @Param(value = "orderType", defaultValue = "desc") String orderType) {
		Map<String, NetModel> result = MapUtils.newHashMap();
		for (Map.Entry<String, SocksProxyServer> entry : Socks.getSocks().entrySet()) {
			SocksProxyServer ss = entry.getValue();
			try {
				result.put(entry.getKey(), new NetModel(ss.getUrls(), ss.getActiveCount(), !ss.getSs().isClosed(), wraper(ss.getNetFilter().getClientMap(), unActive, lastMinutes, ipLike, orderName, orderType), wraper(ss.getNetFilter().getTargetMap(), unActive, lastMinutes, ipLike, orderName, orderType)));
			} catch (Exception e) {
				LoggerHelper.getLogger().error(getClass(), "entry[" + entry.getKey() + "] error:[" + e.toString() + "]");
			}
		}
		return result;
	}

	/**
	 * "start" and "stop" act on a server named by mark. Any other type is taken as a server key,
	 * and mark as a client or target address whose counter is set to times.
	 */
	@SmlResource("socks/boot/{type}")
	public Object startSocks(@PathParam("type") String type, @Param("mark") String mark, @Param("target") String target, @Param(value = "times", defaultValue = "-2") int times) {
		if (type.equals("start")) {
			if (Socks.getSocks().containsKey(mark)) {
				// A known server key is swapped for that server's URL, so start accepts either a
				// key or a full URL.
				mark = Socks.getSocks().get(mark).getUrls().getUrl();
			}
			Socks.start(mark);
		} else if (type.equals("stop")) {
			Socks.getSocks().get(mark).stop();
		} else {
			SocksProxyServer ss = Socks.getSocks().get(type);
			if (target.equals("client")) {
				ss.getNetFilter().getClientMap().get(mark).setCount(times);
				// A client count of exactly -1 also drops that client's connections at once.
				if (times == -1) {
					ss.stop(mark, true);
				}
			} else {
				ss.getNetFilter().getTargetMap().get(mark).setCount(times);
				ss.getNetFilter().getTargetMap().get(mark).reset();
			}
		}
		return WebTools.buildResult(true);
	}

	@SmlResource("forwards/list")
	public Map<String, NetModel> getForwards(@Param(value = "unActive", defaultValue = "false") boolean unActive, @Param(value = "lastMinutes", defaultValue = "10") int lastMinutes, @Param("ipLike") String ipLike, @Param(value = "orderName", defaultValue = "host") String orderName, @Param(value = "orderType", defaultValue = "desc") String orderType) {
		Map<String, NetModel> result = MapUtils.newHashMap();
		for (Map.Entry<String, SimpleForward> entry : Forwards.getForwards().entrySet()) {
			SimpleForward ss = entry.getValue();
			// Unlike getSocks, there is no per-entry catch here, so one failing forward fails the
			// whole listing.
			result.put(entry.getKey(), new NetModel(ss.getUrls(), ss.getActiveCount(), !ss.getServer().isClosed(), wraper(ss.getNetFilter().getClientMap(), unActive, lastMinutes, ipLike, orderName, orderType), wraper(ss.getNetFilter().getTargetMap(), unActive, lastMinutes, ipLike, orderName, orderType)));
		}
		return result;
	}

	/**
	 * Same dispatch as startSocks, except that counters are always set on the client map.
	 */
	@SmlResource("forwards/boot/{type}")
	public Object startForwards(@PathParam("type") String type, @Param("mark") String mark, @Param(value = "times", defaultValue = "-2") int times) {
		if (type.equals("start")) {
			if (Forwards.getForwards().containsKey(mark)) {
				mark = Forwards.getForwards().get(mark).getUrls().getUrl();
			}
			Forwards.start(mark);
		} else if (type.equals("stop")) {
			Forwards.getForwards().get(mark).stop();
		} else {
			SimpleForward ss = Forwards.getForwards().get(type);
			ss.getNetFilter().getClientMap().get(mark).setCount(times);
			// A negative count stops the remote address only when the forward reports isStopNow.
			if (times < 0) {
				if (ss.isStopNow()) {
					ss.stopRemoteIp(mark);
				}
			}
		}
		return WebTools.buildResult(true);
	}

	@SmlResource("users/list")
	public List<User> users(@Param("socksId") String port) {
		Users users = Socks.getSocks().get(port).getUsers();
		// A server without Users yields an empty list rather than null.
		if (users != null) {
			return users.userList();
		}
		return MapUtils.newArrayList();
	}

	@SmlResource("users/access")
	public List<Map<String, Object>> usersAccess(@Param("socksId") String port, @Param(value = "name", defaultValue = "lastAccess") String name) {
		Users users = Socks.getSocks().get(port).getUsers();
		if (users != null) {
			return users.userAccessList(name);
		}
		return MapUtils.newArrayList();
	}

	@SmlResource("users/start")
	public Object bootUsers(@Param("socksId") String port, @Param("url") String url) throws FileNotFoundException {
		Users users = Socks.getSocks().get(port).getUsers();
		users.add(url);
		save(port);
		return WebTools.buildResult(true);
	}

	/**
	 * Appended to the username in register to form the mail recipient.
	 */
	private String emailSuffix = Https.Base64.decodeString("QGVhc3Rjb20tc3cuY29t");

	@SmlResource("reset")
	public Object reset(@Param(value = "socksId", defaultValue = "10002") String port, @Param("auth") String auth) {
		String[] us = null;
		// auth is "name:password". The split limit of 2 keeps colons inside the password, so
		// "bob:a:b" gives name "bob" and password "a:b".
		if (SmlTools.isNotEmpty(auth) && (us = auth.split(":", 2)).length == 2) {
			SocksProxyServer sps = Socks.getSocks().get(port);
			if (sps == null) return WebTools.buildResult(false);
			Access access = sps.getUsers().getAccesses().get(us[0]);
			// A ratelimiter of 0, the default, disables the daily flow check.
			long ratelimiter = sps.getNetFilter().get("ratelimiter", 0L, Long.class);
			if (access != null && ratelimiter > 0) {
				if (access.getCuurentDailyFlow() > ratelimiter) {
					return WebTools.buildResult("当日流量超标:" + Access.toBytes(access.getCuurentDailyFlow()));
				}
			}
			// Connections are stopped and the stored IP is cleared only when the password matches
			// and that IP has a client entry. Every other path returns false.
			if (sps != null && sps.getUsers().getUser(us[0]) != null && sps.getUsers().getUser(us[0]).getPassword().equals(us[1])) {
				String ip = sps.getUsers().getUser(us[0]).getIp();
				if (sps.getNetFilter().getClientMap().containsKey(ip)) {
					sps.stop(ip, true);
					sps.getUsers().getUser(us[0]).setIp(null);
					return WebTools.buildResult(true);
				}
			}
		}
		return WebTools.buildResult(false);
	}

	@SmlResource("register")
	public synchronized Object register(@Param(value = "socksId", defaultValue = "10002") String port, @Param("username") String username) {
		String password = generateVerifyCode(8, null);
		boolean flag = false;
		Users users = Socks.getSocks().get(port).getUsers();
		// Everything from the first "@" is dropped, so "bob@x" and "bob" register the same name.
		username = username.split("@")[0];
		if (users.getUser(username) == null) {
			if (mailSender != null) {
				flag = mailSender.send(username + emailSuffix, "<p>" + "socks://" + username + ":" + password + "@" + "192.168.1.120:1000[1|2|3|4]/0?maxActive=50" + "<p><br>" + CyptoUtils.decode("94A3276B84CA6B119081560B9BDEE10E1A94D293343C89D801DBD683C4606940A2EAC77F5DBB4161B3FE452CEB6D2CCCF557B5650A31F84C3486162DE194D8CD58FA6B3D48BC5831DBA7DDADD762B12B01C5708EC853184D2611659F8489B11D11F84C5588AE6FC750385DFDFFCC68927FE092144AC49BC2B2A72C703C1D6CE8B1171EA30C1C7169B7EA8BD985D87123B711393D449EC41E3C71F0F8FF8164B68797F5839EDF7E4D1B2B038FB65D17085BB810FC67B9E2755DFF11306C770D36042544315D9BF7E659F34A99231D2918AA22C30241710ADB5A45B0A618C6B5EAE46ABE510546E03C79AF155F70BB6FE6A13F9C03727E7E263D66F165B4A49A5215B3C7F355ACAA9ADAE4FCFA64384DDC"));
			}
			if (flag) {
				// The account is added as a colon-separated line, and it is saved only when the
				// mail was sent.
				users.add(username + ":" + password + ":" + false + ":" + 50 + ":" + false);
				save(port);
			}
		}
		// Any false flag, whether from an existing name, a missing sender or a failed send,
		// produces the already-registered message.
		return WebTools.buildResult(flag ? username + "注册成功，请查看邮件" : (username + "不需要重复注册,请查看原先邮件"));
	}

	@SmlResource("users/enabled")
	public Object bootUsers(@Param("socksId") String port, @Param("url") String username, @Param(value = "enabled", defaultValue = "false") boolean enabled) {
		// The "url" parameter is used as the user name. After the flag changes, connections from
		// the user's recorded IP are stopped, and the users are saved.
		User user = Socks.getSocks().get(port).getUsers().getUses().get(username);
		user.setEnabled(enabled);
		String ip = user.getIp();
		if (ip != null) {
			Socks.getSocks().get(port).stop(ip, true);
		}
		save(port);
		return WebTools.buildResult(true);
	}

	@SmlResource("socks/update/{socksId}")
	public Object socksUpdate(@PathParam("socksId") String socksId, @Param("iptables") String iptables) {
		SocksProxyServer ss = Socks.getSocks().get(socksId);
		// Replaces the server's net filter with one built from the iptables string.
		ss.setNetFilter(iptables);
		return WebTools.buildResult(true);
	}

	public void save(String port) {
		// Writes Users.toString to the path held in the server's "users" URL parameter. Failures
		// are printed, not rethrown.
		String users = Socks.getSocks().get(port).getUsers().toString();
		try {
			PrintStream ps = new PrintStream(Socks.getSocks().get(port).getUrls().getParams().get("users"));
			ps.println(users);
			IOUtils.safeClose(ps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private List<Map<String, Object>> wraper(Map<String, Flow> datas, boolean unactive, int lastMinutes, String ipLike, String orderName, String orderType) {
		List<Map<String, Object>> result = MapUtils.newArrayList();
		for (Map.Entry<String, Flow> entry : datas.entrySet()) {
			try {
				// When unactive is false, every entry passes this check. When it is true, an entry
				// is kept if it has active connections or was accessed within lastMinutes, and a
				// missing lastAccess counts as time 0. For example, lastMinutes 10 gives 600000
				// ms, so an access 5 minutes ago (300000 ms) is kept. ipLike is a substring match
				// on the key.
				if ((!unactive || (entry.getValue() != null && (entry.getValue().getActiveConnection() > 0 || System.currentTimeMillis() - (entry.getValue().getLastAccess() == null ? 0 : entry.getValue().getLastAccess().getTime()) < (lastMinutes * 60 * 1000)))) && (SmlTools.isEmpty(ipLike) || entry.getKey().contains(ipLike))) {
					// A JSON round trip turns each Flow into a plain map. Entries that fail
					// conversion are skipped silently.
					result.add(WebTools.fromGson(WebTools.toJson(entry.getValue()), Map.class));
				}
			} catch (Exception e) {
			}
		}
		// Sorts by the map field named orderName, in the direction given by orderType.
		MapUtils.sort(result, orderName, orderType);
		return result;
	}

	/**
	 * 生成随机验证码
	 * 
	 * @param verifySize
	 *            验证码长度
	 * @param sources
	 *            验证码数据源
	 */
	public static String generateVerifyCode(int verifySize, String sources) {
		// The default alphabet has 30 characters, so an 8-character code, as register uses, has
		// 30^8 possible values.
		if (sources == null || sources.length() == 0) {
			sources = "23456789ABCDEFGHKMNPQRSTUVWXYZ";// 不用易混字符，减少用户输入可能产生的误差 0 1 I O
		}
		int codesLen = sources.length();
		SecureRandom rand = new SecureRandom();
		// verifySize 0 returns an empty string. A negative verifySize makes the StringBuilder
		// constructor throw NegativeArraySizeException.
		StringBuilder verifyCode = new StringBuilder(verifySize);
		for (int i = 0; i < verifySize; i++) {
			verifyCode.append(sources.charAt(rand.nextInt(codesLen)));
		}
		return verifyCode.toString();
	}

	/**
	 * For each server with caching on, stores its Users in the current Store under
	 * "key:usersParam". For example, key "10002" with users "u.txt" gives "10002:u.txt".
	 */
	public void cacheForUser() {
		Store st = Stores.currentStore();
		for (Map.Entry<String, SocksProxyServer> entry : Socks.getSocks().entrySet()) {
			if (entry.getValue().isCache()) {
				String key = entry.getKey() + ":" + entry.getValue().getUrls().get("users", String.class);
				st.set(key, entry.getValue().getUsers());
			}
		}
	}
}
