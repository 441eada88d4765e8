/*
 * Four level methods, each taking the class a message is attributed to.
 */
package org.hw.sml.support.log;

/**
 * 日志记录器
 *
 */
public interface Loggers {
	public void debug(Class<?> clazz,String msg);
	public void info(Class<?> clazz,String msg);
	public void warn(Class<?> clazz,String msg);
	public void error(Class<?> clazz,String msg);
}
