package org.hw.sml.redis;

import redis.clients.jedis.ShardedJedis;

/**
 * 分片模式下的回调
 */
public interface ShardCallback<T> {
	/**
	 * Called with the ShardedJedis of sharded mode; returns the call's result.
	 */
	T doJedisShardCallback(ShardedJedis shardedJedis);
}
