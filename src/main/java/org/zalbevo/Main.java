package org.zalbevo;

import org.hw.sml.support.ioc.BeanHelper;

/**
 * Starts the container from classpath sml.properties, with the file named by the first argument
 * laid over it, and keeps the process alive; servers and proxies run on their own threads.
 */
public class Main {
	public static void main(String[] args) throws InterruptedException {
		BeanHelper.start(args.length > 0 ? args[0] : null);
		Runtime.getRuntime().addShutdownHook(new Thread(BeanHelper::destroy));
		// Joining its own thread never returns. The process ends only by exit or signal, which
		// runs the hook that destroys the beans.
		Thread.currentThread().join();
	}
}
