package org.hw.sml.redis.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.queue.cluster.ClusterManagedQueue;
import org.hw.sml.support.queue.cluster.ClusterTask;
import org.junit.Test;

public class RedisCoordinatorTest {
	/**
	 * Static, because the framework runs the Job instances and counts must add up across both
	 * queues.
	 */
	static final AtomicInteger runs = new AtomicInteger();
	static final CountDownLatch release = new CountDownLatch(1);

	static class Job implements ClusterTask {
		public void execute() throws Exception {
			runs.incrementAndGet();
			// The task holds its lock until the latch opens, so the second queue finds it taken.
			release.await(20, TimeUnit.SECONDS);
		}

		public long getTtl() {
			return 30;
		}

		public boolean isClusterTask() {
			return true;
		}

		public String toString() {
			return "test:job";
		}
	}

	@Test
	public void twoQueuesOfOneClusterRunASharedTaskOnce() throws Exception {
		RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
		RedisCoordinator coordinator = new RedisCoordinator();
		coordinator.setRedisTemplate(rt);
		coordinator.init();
		BeanHelper.registerBean("coordinator", coordinator);
		ClusterManagedQueue q1 = new ClusterManagedQueue(), q2 = new ClusterManagedQueue();
		try {
			q1.setClusterId("test:c");
			q2.setClusterId("test:c");
			q1.init();
			q2.init();
			// Two queues in one process register as one instance.
			assertEquals(1, rt.smembers("sml:coordinator:test:c:instances").size());
			q1.add(new Job());
			q2.add(new Job());
			release.countDown();
			// the lock is released when the task finishes
			waitFor(rt, 0);
			// Two adds of the same task in the cluster ran it once.
			assertEquals(1, runs.get());
			// The latch is already open, so this run returns at once.
			q2.add(new Job());
			waitFor(rt, 1);
		} finally {
			q1.destroy();
			q2.destroy();
			BeanHelper.destroy();
		}
		// Destroying both queues removes the instance entry.
		assertTrue(rt.smembers("sml:coordinator:test:c:instances").isEmpty());
		rt.destroy();
	}

	private void waitFor(RedisTemplate rt, int before) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for the count to pass before and the task key to be gone.
		while ((runs.get() == before || rt.exists("sml:coordinator:test:c:task:test:job")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(before + 1, runs.get());
	}
}
