package org.hw.sml.support.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hw.sml.support.sentinel.Sentinel.ExecutionHandler;
import org.junit.Test;

public class DefaultSentinelTest {

	@Test
	public void refusesRequestsOverLimit() {
		Sentinel sentinel = new DefaultSentinel();
		assertEquals(ExecutionHandler.run, sentinel.canAccess("k"));
		for (int i = 2; i <= 5; i++) {
			assertEquals(ExecutionHandler.waiting, sentinel.canAccess("k"));
		}
		try {
			sentinel.canAccess("k");
			fail("sixth request accepted");
		} catch (RequestOverLimitException e) {
			// expected: limit is 5
		}
		assertEquals(ExecutionHandler.run, sentinel.canAccess("other"));

		// the refused request is counted too, so six releases bring the key back to run
		for (int i = 0; i < 5; i++) {
			sentinel.release("k");
		}
		assertEquals(ExecutionHandler.run, sentinel.getCurrentExecutionHandler("k"));
		sentinel.release("k");
		assertNull(sentinel.get("k"));
		assertEquals(ExecutionHandler.run, sentinel.canAccess("k"));
	}

	@Test
	public void countsEveryRequestUnderConcurrency() throws Exception {
		final Sentinel sentinel = new DefaultSentinel();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Callable<Object>> work = new ArrayList<Callable<Object>>();
		for (int t = 0; t < 4; t++) {
			work.add(() -> {
				for (int i = 0; i < 20000; i++) {
					try {
						sentinel.canAccess("c");
					} catch (RequestOverLimitException e) {
						// counted too, until released
					}
					sentinel.release("c");
				}
				return null;
			});
		}
		for (Future<Object> f : pool.invokeAll(work)) f.get();
		pool.shutdown();
		assertNull(sentinel.get("c"));
	}
}
