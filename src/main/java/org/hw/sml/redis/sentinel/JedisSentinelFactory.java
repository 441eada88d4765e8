package org.hw.sml.redis.sentinel;

import org.hw.sml.redis.JedisPoolFactory;
import org.hw.sml.tools.Urls;

import redis.clients.jedis.JedisSentinelPool;

/**
 * 哨兵: redis://[:password@]sentinelHost:port[/database]?master=name[&amp;hostAndPorts=h2:p2,h3:p3]
 */
public class JedisSentinelFactory {

	public static JedisSentinelPool create(String url) {
		Urls urls = new Urls(url);
		// The url's host and hostAndPorts name the sentinels; master is the name they monitor.
		return new JedisSentinelPool(urls.getParams().get("master"), JedisPoolFactory.hostAndPorts(urls), JedisPoolFactory.poolConfig(urls),
				JedisPoolFactory.timeout(urls), JedisPoolFactory.password(urls), JedisPoolFactory.database(urls));
	}
}
