package org.hw.sml.support.time;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hw.sml.manager.support.job.CronTriggers;
import org.hw.sml.support.LoggerHelper;

/**
 * Runs registered jobs whenever the current second matches their cron string.
 */
public class SchedulerPanner {

	private static List<Job> jobs = new CopyOnWriteArrayList<Job>();

	private static CronTriggers cronTriggers = new CronTriggers();

	private static ExecutorService executor = Executors.newCachedThreadPool();

	private static Scheduler scheduler;

	private static long lastSecond;

	/**
	 * Adds a job; the first call starts the ticking every second. A job without cron is skipped.
	 */
	public static synchronized void regiester(Job job) {
		if (job.getCron() == null || job.getCron().trim().isEmpty()) {
			LoggerHelper.getLogger().warn(SchedulerPanner.class, "job [" + job + "] has no cron, skipped");
			return;
		}
		cronTriggers.getCronTrigger(job.getCron());
		jobs.add(job);
		if (scheduler == null) {
			scheduler = new Scheduler();
			// Fixed rate keeps ticks on the half second; with fixed delay each tick's running time
			// would push later ticks back.
			scheduler.setFixedRate(true);
			// ticks half a second into each second, so jitter neither skips nor repeats a second
			scheduler.setFirstTime(new Date(System.currentTimeMillis() / 1000 * 1000 + 1500));
			scheduler.setTask(new TimerTask() {
				public void execute() {
					tick();
				}
			});
			scheduler.init();
		}
	}

	private static void tick() {
		long second = System.currentTimeMillis() / 1000;
		// Two ticks landing in one second would otherwise run its jobs twice.
		if (second == lastSecond) {
			return;
		}
		lastSecond = second;
		// The copy-on-write list lets regiester add jobs while a tick iterates.
		for (final Job job : jobs) {
			if (cronTriggers.getCronTrigger(job.getCron()).isExecuteNow()) {
				// A cached pool means a slow job holds up neither the tick nor other jobs, but it
				// may overlap its own next run.
				executor.execute(new Runnable() {
					public void run() {
						try {
							job.execute();
						} catch (Throwable e) {
							LoggerHelper.getLogger().error(job.getClass(), "job error[" + e + "]");
						}
					}
				});
			}
		}
	}
}
