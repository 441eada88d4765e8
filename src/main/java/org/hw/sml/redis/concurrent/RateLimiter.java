package org.hw.sml.redis.concurrent;

import org.hw.sml.redis.RedisTemplate;

/**
 * 限流: 每secondForRange秒的窗口内至多放行limit次
 */
public class RateLimiter {

	private RedisTemplate redisTemplate;
	private String name;
	/**
	 * The default of 0 rejects every call until setLimit is called.
	 */
	private int limit;
	private int secondForRange = 1;

	public RateLimiter(RedisTemplate redisTemplate, String name) {
		this.redisTemplate = redisTemplate;
		this.name = name;
	}

	public boolean tryAcquire() {
		// Fixed window. For example, with secondForRange 5, the times 1000000000 to 1000004999 ms
		// give window 200000 and share one key.
		String key = "ratelimiter:" + name + ":" + (System.currentTimeMillis() / 1000 / secondForRange);
		long c = redisTemplate.incr(key);
		// Only the first incr of a window sets the expiry, so the key lives for about one window.
		if (c == 1) {
			redisTemplate.expire(key, secondForRange);
		}
		return c <= limit;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getSecondForRange() {
		return secondForRange;
	}

	public void setSecondForRange(int secondForRange) {
		this.secondForRange = secondForRange;
	}
}
