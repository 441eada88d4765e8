package org.hw.sml.support.queue.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DelayManageQueueTest {

	@Test
	public void runsTaskOnlyAfterItsDelay() throws Exception {
		DelayManageQueue queue = new DelayManageQueue();
		queue.init();
		final List<String> order = new CopyOnWriteArrayList<String>();
		final CountDownLatch done = new CountDownLatch(2);
		final long start = System.currentTimeMillis();
		final long[] delayedAt = new long[1];
		try {
			queue.add(new DelayTask() {
				public void execute() {
					delayedAt[0] = System.currentTimeMillis();
					order.add("delayed");
					done.countDown();
				}
			}.runDelay(1));
			queue.add(new DelayTask() {
				public void execute() {
					order.add("due");
					done.countDown();
				}
			}.runAtDate(new Date()));
			assertTrue(done.await(3, TimeUnit.SECONDS));
			assertEquals("due", order.get(0));
			assertTrue(delayedAt[0] - start >= 950);
		} finally {
			queue.destroy();
		}
	}

	@Test
	public void delayIsGivenInTheAskedUnit() {
		DelayTask task = new DelayTask() {
			public void execute() {
			}
		}.runDelay(1);
		assertTrue(task.getDelay(TimeUnit.NANOSECONDS) > 900000000L);
	}
}
