package org.hw.sml.manager.support.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hw.sml.FrameworkConstant;
import org.junit.After;
import org.junit.Test;

public class CronSchedulerTest {

	/**
	 * Static so the job instance the scheduler creates can report back.
	 */
	static CountDownLatch ran = new CountDownLatch(1);

	static String seen;

	public static class EchoJob extends CronJob {
		/**
		 * Filled from cron.job.echo.word.
		 */
		private String word;

		public void execute() {
			seen = word;
			ran.countDown();
		}
	}

	@Test
	public void runsConfiguredJob() throws Exception {
		FrameworkConstant.otherProperties.setProperty("cron.job.echo.class", EchoJob.class.getName());
		FrameworkConstant.otherProperties.setProperty("cron.job.echo.cron", "* * * * * ?");
		FrameworkConstant.otherProperties.setProperty("cron.job.echo.word", "hi");
		// A job whose class is missing must not stop the others from running.
		FrameworkConstant.otherProperties.setProperty("cron.job.bad.class", "no.such.Job");
		FrameworkConstant.otherProperties.setProperty("cron.job.bad.cron", "* * * * * ?");
		new CronScheduler().init();
		// The cron fires every second, so 3 s allows for scheduling delay.
		assertTrue(ran.await(3, TimeUnit.SECONDS));
		assertEquals("hi", seen);
	}

	@After
	public void clear() {
		// otherProperties is static and shared, so leftover cron.job keys would start jobs in
		// later tests.
		for (String key : FrameworkConstant.otherProperties.stringPropertyNames()) {
			if (key.startsWith("cron.job.")) {
				FrameworkConstant.otherProperties.remove(key);
			}
		}
	}
}
