package org.hw.sml.redis.cluster;

import java.util.LinkedHashSet;
import java.util.Set;

import org.hw.sml.redis.JedisPoolFactory;
import org.hw.sml.tools.Urls;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * 集群: redis://[:password@]host:port?hostAndPorts=h2:p2,h3:p3
 */
public class JedisClusterFactory {

	public static JedisCluster create(String url) {
		Urls urls = new Urls(url);
		// The LinkedHashSet keeps the url's node order and drops repeated host:port entries.
		Set<HostAndPort> nodes = new LinkedHashSet<HostAndPort>();
		for (String hp : JedisPoolFactory.hostAndPorts(urls)) {
			nodes.add(HostAndPort.parseString(hp));
		}
		int timeout = JedisPoolFactory.timeout(urls);
		// The same timeout is used to connect and to read, and 5 is the maximum number of redirect
		// attempts.
		return new JedisCluster(nodes, timeout, timeout, 5, JedisPoolFactory.password(urls), JedisPoolFactory.poolConfig(urls));
	}
}
