package org.hw.sml.redis.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.hw.sml.redis.RedisTemplate;
import org.junit.After;
import org.junit.Test;

public class RLockTest {
	private RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");

	@After
	public void clean() {
		// The pattern has no wildcard, so it matches just the lock key.
		rt.del(rt.keys("test:lock").toArray(new String[0]));
		rt.del(rt.keys("ratelimiter:test:*").toArray(new String[0]));
		rt.destroy();
	}

	@Test
	public void oneHolderUntilUnlockOrExpiry() throws Exception {
		// Both handles share one key with a 1 s lease.
		RLock a = rt.getRLock("test:lock", 1), b = rt.getRLock("test:lock", 1);
		assertTrue(a.tryLock());
		assertFalse(b.tryLock());
		// only the holder frees it
		assertFalse(b.unlock());
		assertTrue(a.unlock());
		assertTrue(b.tryLock());
		// 200 ms is shorter than b's 1 s lease, so a gives up.
		assertFalse(a.tryLock(200));
		// b never unlocks: its lock expires after 1 s
		assertTrue(a.tryLock(10000));
	}

	@Test
	public void rateLimiterRefusesOverLimitInWindow() {
		RateLimiter limiter = rt.getRateLimiter("test:rl", 3600, 3);
		for (int i = 0; i < 3; i++) {
			assertTrue(limiter.tryAcquire());
		}
		assertFalse(limiter.tryAcquire());
		// Refused tries count in the window too: after four tries a limit of 4 refuses the fifth,
		// and a limit of 6 allows the sixth.
		assertFalse(rt.getRateLimiter("test:rl", 3600, 4).tryAcquire());
		assertTrue(rt.getRateLimiter("test:rl", 3600, 6).tryAcquire());
		// Every window key carries an expiry.
		for (String key : rt.keys("ratelimiter:test:rl:*")) {
			assertTrue(rt.ttl(key) > 0);
		}
	}
}
