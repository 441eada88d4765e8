/*
 * Keeps a job's cron string; subclasses still provide execute().
 */
package org.hw.sml.support.time;

public abstract class AbstractJob implements Job {

	protected String cron;

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

}
