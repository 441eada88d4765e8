package org.hw.sml.redis;

/**
 * 单机、集群、分片都可执行的回调
 */
public interface RSCallback<T> extends RtCallback<T>, ShardCallback<T> {
}
