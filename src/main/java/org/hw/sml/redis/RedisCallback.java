package org.hw.sml.redis;

import redis.clients.jedis.Jedis;

/**
 * 单机或哨兵模式下的回调
 */
public interface RedisCallback<T> {
	/**
	 * Called with the Jedis of single or sentinel mode; returns the call's result.
	 */
	T doJedisCallback(Jedis jedis);
}
