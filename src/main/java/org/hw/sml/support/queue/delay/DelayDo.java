/*
 * Orders delayed items by an absolute due time in epoch milliseconds, so a DelayQueue hands each
 * one out once the clock passes executeTimes.
 */
package org.hw.sml.support.queue.delay;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public abstract class DelayDo implements Delayed{
	
	protected long executeTimes;

	@Override
	public int compareTo(Delayed o) {
		// Equal delays give -1, never 0.
		return this.getDelay(TimeUnit.MILLISECONDS)>o.getDelay(TimeUnit.MILLISECONDS)?1:-1;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(this.executeTimes-System.currentTimeMillis(),TimeUnit.MILLISECONDS);
	}

	public long getExecuteTimes() {
		return executeTimes;
	}

	public void setExecuteTimes(long executeTimes) {
		this.executeTimes = executeTimes;
	}
}
