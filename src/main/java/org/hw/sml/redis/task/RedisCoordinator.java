package org.hw.sml.redis.task;

import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.queue.cluster.ClusterTask;
import org.hw.sml.support.queue.cluster.Coordinator;

/**
 * 通过redis协调群集任务: 每个任务以task.toString()为键加锁,同一时刻只有取得锁的实例执行
 */
public class RedisCoordinator implements Coordinator {

	private RedisTemplate redisTemplate;

	public void init() {
	}

	public void start(String clusterId, String instanceId) {
		redisTemplate.sadd(key(clusterId) + "instances", instanceId);
	}

	/**
	 * 锁的有效期为task.getTtl()秒,不大于0时为60秒
	 */
	public boolean isContinue(String clusterId, String instanceId, ClusterTask task) {
		long ttl = task.getTtl();
		// The lock value is instanceId, so finishTask only releases a lock this instance took.
		// Otherwise the lock lapses after ttl seconds, or 60.
		return redisTemplate.lock(key(clusterId) + "task:" + task, instanceId, ttl > 0 ? (int) ttl : 60);
	}

	public void finishTask(String clusterId, String instanceId, ClusterTask task) {
		redisTemplate.unLock(key(clusterId) + "task:" + task, instanceId);
	}

	public void stop(String clusterId, String instanceId) {
		redisTemplate.srem(key(clusterId) + "instances", instanceId);
	}

	private String key(String clusterId) {
		// For example, clusterId c1 gives keys sml:coordinator:c1:instances and
		// sml:coordinator:c1:task:<task>.
		return "sml:coordinator:" + clusterId + ":";
	}

	public RedisTemplate getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}
}
