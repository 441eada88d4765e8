package org.hw.sml.support.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerTest {

	/**
	 * Ticks every delay seconds, goes on after a failing run, and stops on destroy.
	 */
	@Test
	public void ticksAtDelayUntilDestroyed() throws Exception {
		final List<Long> ticks = new CopyOnWriteArrayList<Long>();
		final CountDownLatch three = new CountDownLatch(3);
		Scheduler scheduler = new Scheduler();
		scheduler.setDelay(1);
		scheduler.setTask(new TimerTask() {
			public void execute() {
				ticks.add(System.currentTimeMillis());
				three.countDown();
				if (ticks.size() == 1) {
					throw new IllegalStateException("first run fails on purpose");
				}
			}
		});
		scheduler.init();
		assertTrue(three.await(3, TimeUnit.SECONDS));
		scheduler.destroy();
		assertTrue(scheduler.getExecutor().awaitTermination(1, TimeUnit.SECONDS));
		assertEquals(3, ticks.size());
		assertTrue(ticks.get(2) - ticks.get(1) >= 900);
		assertNotNull(scheduler.getNextTime());
	}
}
