/*
 * Contract between the network layer and an access policy: callers ask whether a client IP, a
 * target address or a user may pass, and read the per-IP counter maps, the proxy choice, the
 * flow-rate sleep and the settings the policy keeps.
 */
package org.hw.sml.net.filter;

import java.util.Map;

import org.hw.sml.net.model.Flow;
import org.hw.socks.server.model.Users;

/**
 * 网络监控
 */
public interface NetFilter {

    boolean allow(String ip);

    boolean allowTarget(String ip, int port);

    Map<String, Flow> getClientMap();

    Map<String, Flow> getTargetMap();

	Users getUsers();

	void reFilter(String ipranges);

	boolean allowUser(String user);

	String getProxyServer(String targetIp, int targetPort);

	/**
	 * 流量控制
	 * @param type up or down
	 * @param user 用户名
	 * @return
	 */
	int getFlowSleepRate(String type, String user);

	<T> T get(String key, T defaultValue, Class<T> t);
}
