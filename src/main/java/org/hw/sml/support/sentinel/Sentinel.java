package org.hw.sml.support.sentinel;

/**
 * <h1>Sentinel流量控制接口</h1>
 * <p>
 * 控制请求的流量并决策当前请求的类型,分为执行、等待及拒绝等状态.
 * <p>
 * 根据<strong>accessKey</strong>情况获取对应的处理类型.
 * 
 */
public interface Sentinel {

	/**
	 * 枚举哨兵当前可执行类型
	 * 
	 */
	public enum ExecutionHandler {
		/** 等待执行. */
		waiting,
		/** 拒绝执行. */
		reject,
		/** 允许执行. */
		run
	}

	/**
	 * 获取key可否访问标识
	 * 
	 * 判断当前key可执行操作类型并且返回此操作的类型
	 * 
	 * @param key
	 *            可否访问关联字符串
	 * @return 返回此key对应的可操作类型 {@link ExecutionHandler}
	 */
	public ExecutionHandler canAccess(String key);

	/**
	 * 释放本次操作
	 * 
	 * @param key
	 *            访问的定义的字符串
	 */
	public void release(String key);

	/**
	 * 获取当前哨兵执行类型
	 * 
	 * @param key
	 *            访问的定义的字符串
	 * @return 返回此key对应的可操作类型 {@link ExecutionHandler}
	 */
	public ExecutionHandler getCurrentExecutionHandler(String key);

	/**
	 * Returns the raw per-key state; DefaultSentinel gives its AtomicInteger counter, or null for
	 * an unused key.
	 */
	public Object get(String key);
}
