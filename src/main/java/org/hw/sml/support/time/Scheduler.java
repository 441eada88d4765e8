/*
 * Holds a TimerTask, its timing settings and a one-thread scheduled executor. init picks the first
 * run time when none is set, then hands this scheduler to the task; cancel and destroy shut the
 * executor down.
 */
package org.hw.sml.support.time;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.hw.sml.plugin.Plugin;
import org.hw.sml.tools.DateTools;

public class Scheduler implements Plugin {

	private TimerTask task;

	private long delay = 1;

	private java.util.Timer timer;

	private Date firstTime;

	private Date nextTime;

	private boolean fixedRate = false;

	/**
	 * Created with the instance, so the thread pool exists even when init returns early.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	public Scheduler() {
	}

	public void cancel() {
		// shutdown refuses new work but lets already submitted tasks finish.
		this.executor.shutdown();
	}

	public void init() {

		// Now, truncated to whole seconds, e.g. 12:00:07.345 becomes 12:00:07.000.
		Date date = new Date(System.currentTimeMillis() / 1000 * 1000);

		// With no task, firstTime stays unset and setScheduler is not called.
		if (task == null) {
			return;
		}

		if (firstTime == null) {
			if (getDelay() < 60) {
				// align the first run to a multiple of the delay in seconds
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				if (getDelay() == 2) {
					cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) - cal.get(Calendar.SECOND) % 2);
					date = cal.getTime();
				} else if (getDelay() == 5) {
					// E.g. delay 5 at second 07: 7 - 7 % 5 = 5, so the first run is at :05; other
					// delays under 60 stay unaligned.
					cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) - cal.get(Calendar.SECOND) % 5);
					date = cal.getTime();
				} else if (getDelay() == 10) {
					cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) - cal.get(Calendar.SECOND) % 10);
					date = cal.getTime();
				} else if (getDelay() == 20) {
					cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) - cal.get(Calendar.SECOND) % 20);
					date = cal.getTime();
				} else if (getDelay() == 30) {
					cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) - cal.get(Calendar.SECOND) % 30);
					date = cal.getTime();
				}

				firstTime = date;
			} else {
				// Delays of 60 or more start one minute ahead, passed through DateTools.trunc.
				firstTime = DateTools.trunc(DateTools.addMinutes(date, 1), 1000);
			}
		}

		// Called last, so the task sees the final firstTime.
		task.setScheduler(this);
	}

	public void destroy() {
		cancel();
	}

	public TimerTask getTask() {
		return task;
	}

	public void setTask(TimerTask task) {
		this.task = task;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public Timer getTimer() {
		return timer;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public Date getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(Date firstTime) {
		this.firstTime = firstTime;
	}

	public boolean isFixedRate() {
		return fixedRate;
	}

	public void setFixedRate(boolean fixedRate) {
		this.fixedRate = fixedRate;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public Date getNextTime() {
		return nextTime;
	}

	public void setNextTime(Date nextTime) {
		this.nextTime = nextTime;
	}

}
