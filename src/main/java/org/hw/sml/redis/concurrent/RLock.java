package org.hw.sml.redis.concurrent;

import java.util.UUID;

import org.hw.sml.redis.RedisTemplate;

/**
 * 分布式锁: 持有者以自己的requestId写入lockKey(NX,expires秒后过期),只有持有者能解锁
 */
public class RLock {

	private RedisTemplate redisTemplate;
	private String lockKey;
	private int expires;
	/**
	 * The id belongs to this RLock object, so threads sharing one object also share one lock
	 * identity.
	 */
	private String requestId = UUID.randomUUID().toString();

	public RLock(RedisTemplate redisTemplate, String lockKey, int expires) {
		this.redisTemplate = redisTemplate;
		this.lockKey = lockKey;
		this.expires = expires;
	}

	public boolean tryLock() {
		return redisTemplate.lock(lockKey, requestId, expires);
	}

	/**
	 * 每50ms重试,至多等待waitMillis
	 */
	public boolean tryLock(long waitMillis) throws InterruptedException {
		// A waitMillis of 0 or less gives a single try. A try that fails before the deadline is
		// followed by a 50 ms sleep.
		long end = System.currentTimeMillis() + waitMillis;
		while (!tryLock()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/**
	 * There is no time limit; only an interrupt ends the wait.
	 */
	public void lock() throws InterruptedException {
		while (!tryLock()) {
			Thread.sleep(50);
		}
	}

	public boolean unlock() {
		return redisTemplate.unLock(lockKey, requestId);
	}
}
