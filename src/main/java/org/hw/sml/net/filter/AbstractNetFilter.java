/*
 * Keeps per-IP counters for clients and for targets in two concurrent maps, and subclasses read
 * them when they decide access. allowPre and allowTargetPre bump the counter for an IP and return
 * the new value, and subclasses refuse when that value is zero or below. The Users holder is set
 * through a fluent setter, and getProxyServer gives null unless a subclass overrides it.
 */
package org.hw.sml.net.filter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.hw.sml.net.model.Flow;
import org.hw.sml.tools.MapUtils;
import org.hw.socks.server.model.Users;

/**
 * 网络监控
 *
 */
public abstract class AbstractNetFilter implements NetFilter {
    // 客户端流量
    protected Map<String, Flow> clientMap = MapUtils.newConcurrentHashMap();

    // 目标端流量
    protected Map<String, Flow> targetMap = MapUtils.newConcurrentHashMap();
    
    private Users users;

	/**
	 * A new IP is stored with a count of 1 and 1 is returned. A known IP gets its count
	 * incremented and returned, so 3 becomes 4, but a count already at 0 or below is returned
	 * unchanged, so a blocked IP stays blocked.
	 */
	public int allowPre(String ip) {
        int temp = 1;
        Flow flow = clientMap.putIfAbsent(ip, new Flow(ip, temp));
        if (flow != null) {
            AtomicInteger ai = flow.getCount();
            if ((temp = ai.intValue()) > 0) {
                temp = ai.incrementAndGet();
            }
        }
        return temp;
    }

    /**
     * Counts the same way as allowPre but on targetMap, keyed by IP only; the port is not part of
     * the key.
     */
    public int allowTargetPre(String ip, int port) {
        int temp = 1;
        Flow flow = targetMap.putIfAbsent(ip, new Flow(ip, temp));
        if (flow != null) {
            AtomicInteger ai = flow.getCount();
            if ((temp = ai.intValue()) > 0) {
                temp = ai.incrementAndGet();
            }
        }
        return temp;
    }

    @Override
    public Map<String, Flow> getClientMap() {
        return clientMap;
    }

    @Override
    public Map<String, Flow> getTargetMap() {
        return targetMap;
    }

	@Override
	public Users getUsers() {
		return users;
	}

	public AbstractNetFilter setUsers(Users users) {
		this.users = users;
		return this;
	}

	@Override
	public String getProxyServer(String targetIp, int targetPort) {
		return null;
	}
}
