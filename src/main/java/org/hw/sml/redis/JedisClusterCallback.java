package org.hw.sml.redis;

import redis.clients.jedis.JedisCluster;

/**
 * 集群模式下的回调
 */
public interface JedisClusterCallback<T> {
	T doJedisClusterCallback(JedisCluster jedisCluster);
}
