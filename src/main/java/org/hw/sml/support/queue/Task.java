package org.hw.sml.support.queue;

/**
 * 队列中执行的任务
 * @see ManagedQuene
 *
 */
public interface Task {
	/**
	 * Exceptions propagate to the queue that runs it.
	 */
	public void execute() throws Exception;
}
