/*
 * Sets a task's due time from a date or from seconds after now, returning this for chaining.
 */
package org.hw.sml.support.queue.delay;

import java.util.Date;

import org.hw.sml.support.queue.Task;

public abstract class DelayTask extends DelayDo implements Task {

	public DelayTask runAtDate(Date time) {
		this.executeTimes = time.getTime();
		return this;
	}

	public DelayTask runDelay(int seconds) {
		// E.g. runDelay(5) yields now plus 5000 ms.
		this.executeTimes = System.currentTimeMillis() + 1000 * seconds;
		return this;
	}
}
