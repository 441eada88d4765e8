/*
 * A job pairs a cron expression with the work execute() performs.
 */
package org.hw.sml.support.time;

public interface Job {
	
	public String getCron();
	
	public void execute();
}
