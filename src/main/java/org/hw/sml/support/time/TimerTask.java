package org.hw.sml.support.time;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.hw.sml.support.LoggerHelper;

/**
 * The periodic work of a Scheduler; Scheduler.init hands itself over through setScheduler.
 */
public abstract class TimerTask {

	public abstract void execute();

	/**
	 * Starts the runs on the scheduler's executor: from its firstTime, every delay seconds
	 * (fixed rate or fixed delay as the scheduler says). Scheduler.cancel stops them.
	 */
	public void setScheduler(final Scheduler scheduler) {
		// delay is in seconds; a delay of 1 gives a period of 1000 ms.
		final long period = scheduler.getDelay() * 1000;
		// A firstTime already past starts the first run at once.
		long initial = Math.max(0, scheduler.getFirstTime().getTime() - System.currentTimeMillis());
		Runnable run = new Runnable() {
			public void run() {
				// Set as each run starts, before execute, to now plus one period.
				scheduler.setNextTime(new Date(System.currentTimeMillis() + period));
				// an exception escaping here would cancel every later run
				try {
					execute();
				} catch (Throwable e) {
					LoggerHelper.getLogger().error(TimerTask.this.getClass(), "execute error[" + e + "]");
				}
			}
		};
		if (scheduler.isFixedRate()) {
			scheduler.getExecutor().scheduleAtFixedRate(run, initial, period, TimeUnit.MILLISECONDS);
		} else {
			scheduler.getExecutor().scheduleWithFixedDelay(run, initial, period, TimeUnit.MILLISECONDS);
		}
	}
}
