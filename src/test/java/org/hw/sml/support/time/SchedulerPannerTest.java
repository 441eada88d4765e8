package org.hw.sml.support.time;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerPannerTest {

	@Test
	public void runsRegisteredJobOnItsCron() throws Exception {
		final CountDownLatch ran = new CountDownLatch(2);
		SchedulerPanner.regiester(new AbstractJob() {
			{
				cron = "* * * * * ?";
			}

			public void execute() {
				ran.countDown();
			}
		});
		assertTrue(ran.await(3500, TimeUnit.MILLISECONDS));

		try {
			SchedulerPanner.regiester(new AbstractJob() {
				{
					cron = "* * *";
				}

				public void execute() {
				}
			});
			fail("bad cron accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
