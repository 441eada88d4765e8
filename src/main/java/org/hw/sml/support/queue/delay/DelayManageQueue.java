/*
 * Backs the managed queue with a DelayQueue before super.init(), so tasks leave only when due.
 */
package org.hw.sml.support.queue.delay;

import java.util.concurrent.DelayQueue;

import org.hw.sml.support.queue.ManagedQuene;

public class DelayManageQueue extends ManagedQuene<DelayTask>{

	@Override
	public void init() {
		queue = new DelayQueue<DelayTask>();
		super.init();
	}
	
}
