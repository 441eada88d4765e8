package org.hw.sml.support.queue;

import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ManagedQueneTest {

	@Test
	public void workersRunTasksAndSurviveFailures() throws Exception {
		ManagedQuene<Task> queue = new ManagedQuene<Task>();
		queue.setManageName("testQueue");
		queue.init();
		final CountDownLatch done = new CountDownLatch(4);
		final Set<String> threads = ConcurrentHashMap.newKeySet();
		Task failing = new Task() {
			public void execute() throws Exception {
				throw new Exception("fails on purpose");
			}
		};
		Task counting = new Task() {
			public void execute() {
				threads.add(Thread.currentThread().getName());
				done.countDown();
			}
		};
		try {
			queue.add(failing);
			queue.add(failing);
			for (int i = 0; i < 4; i++) {
				queue.add(counting);
			}
			assertTrue(done.await(2, TimeUnit.SECONDS));
			for (String name : threads) {
				assertTrue(name, name.startsWith("testQueue-"));
			}
		} finally {
			queue.destroy();
		}
	}
}
