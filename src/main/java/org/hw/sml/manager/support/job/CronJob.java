package org.hw.sml.manager.support.job;

/**
 * A job CronScheduler runs on its cron string.
 */
public abstract class CronJob {

	protected String cron;

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	/**
	 * Anything thrown is logged by CronScheduler, and the schedule keeps running.
	 */
	public abstract void execute() throws Exception;
}
