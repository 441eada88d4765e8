package org.hw.sml.redis;

/**
 * 单机或集群都可执行的回调
 */
public interface RtCallback<T> extends RedisCallback<T>, JedisClusterCallback<T> {
}
