package org.hw.sml.support;

import org.hw.sml.support.log.DelegatedSlf4j;
import org.hw.sml.support.log.Loggers;
import org.slf4j.LoggerFactory;

public class LoggerHelper {
	/**
	 * One logger shared by every caller. getLogger returns this same instance.
	 */
	private static Loggers logger = new DelegatedSlf4j();

	static {
		// binds slf4j before the first message, so no thread gets a substitute logger that drops it
		LoggerFactory.getILoggerFactory();
	}

	public static Loggers getLogger() {
		return logger;
	}

	public static void error(Class<?> clazz, String msg) {
		logger.error(clazz, msg);
	}
}
