package org.hw.sml.support.queue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.hw.sml.plugin.Plugin;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.MapUtils;

/**
 * A task queue worked off by consumerThreadSize threads named manageName-N.
 */
public class ManagedQuene<T extends Task> implements Plugin {

	/**
	 * Made by init when a subclass has not set it.
	 */
	protected BlockingQueue<T> queue;

	private String manageName = "manageQueue";

	private int consumerThreadSize = 2;

	private int depth = 10000;

	/**
	 * Seconds a coordinator may keep a task.
	 */
	private long taskClearTimeout = 60;

	/**
	 * jdkPool, skipQueueCaseInExecute and monitor are taken as configured; the workers here are
	 * always plain threads, tasks always go through the queue, and the queue is not monitored.
	 */
	private boolean jdkPool;

	private boolean skipQueueCaseInExecute;

	private boolean monitor;

	private List<Thread> workers = MapUtils.newArrayList();

	/**
	 * Starts the workers; each takes tasks from the queue and logs a failing task.
	 */
	public void init() {
		if (queue == null) {
			// Bounded by depth (10000 unless changed), so add drops tasks rather than blocking
			// once that many wait.
			queue = new LinkedBlockingQueue<T>(depth);
		}
		for (int i = 0; i < consumerThreadSize; i++) {
			Thread worker = new Thread(new Runnable() {
				public void run() {
					// A worker ends when interrupted in take, or after the running task when the
					// interrupt comes during execute, unless the task clears the flag.
					while (!Thread.currentThread().isInterrupted()) {
						T task;
						try {
							task = queue.take();
						} catch (InterruptedException e) {
							return;
						}
						try {
							task.execute();
						} catch (Throwable e) {
							LoggerHelper.getLogger().error(ManagedQuene.this.getClass(), manageName + " task [" + task + "] error[" + e + "]");
						}
					}
				}
			}, manageName + "-" + i);
			// Daemon workers never keep the JVM alive; tasks still queued at exit are not run.
			worker.setDaemon(true);
			worker.start();
			workers.add(worker);
		}
	}

	/**
	 * Stops the workers and drops the tasks still queued.
	 */
	public void destroy() {
		for (Thread worker : workers) {
			worker.interrupt();
		}
		workers.clear();
		if (queue != null) {
			queue.clear();
		}
	}

	/**
	 * Queues a task; when the queue is full the task is dropped with a warning.
	 */
	public void add(T task) {
		// offer never blocks, so the caller goes on even when the queue is full.
		if (!queue.offer(task)) {
			LoggerHelper.getLogger().warn(getClass(), manageName + " is full, task [" + task + "] dropped");
		}
	}

	public long getTaskClearTimeout() {
		return taskClearTimeout;
	}

	public void setJdkPool(boolean jdkPool) {
		this.jdkPool = jdkPool;
	}

	public void setSkipQueueCaseInExecute(boolean skipQueueCaseInExecute) {
		this.skipQueueCaseInExecute = skipQueueCaseInExecute;
	}

	public void setManageName(String manageName) {
		this.manageName = manageName;
	}

	public void setMonitor(boolean monitor) {
		this.monitor = monitor;
	}
}
