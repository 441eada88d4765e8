package org.hw.sml.support;

/**
 * A thread that repeats one unit of work until it is stopped or prepare() says no, and then
 * cleans up once.
 */
public abstract class ManagedThread extends Thread {
	/**
	 * Volatile, so a stop set from another thread is seen at the loop's next check.
	 */
	protected volatile boolean stopFlag;

	/**
	 * @return false ends the loop
	 */
	protected abstract boolean prepare();

	protected abstract void doWorkProcess();

	protected abstract void cleanup();

	protected abstract boolean extraExitCondition();

	@Override
	public void run() {
		try {
			// The stop flag and extraExitCondition are checked first, so prepare is not called
			// once either ends the loop.
			while (!stopFlag && !extraExitCondition() && prepare()) {
				doWorkProcess();
			}
		} finally {
			// Runs once, even when a step throws.
			cleanup();
		}
	}
}
