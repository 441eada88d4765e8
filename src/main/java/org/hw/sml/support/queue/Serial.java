/*
 * A single no-argument method returning a boolean flag.
 */
package org.hw.sml.support.queue;

/**
 * 标记任务是否串行执行
 *
 */
public interface Serial {
	public boolean serial();
}
