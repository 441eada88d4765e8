package org.hw.sml.support.sentinel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.hw.sml.tools.MapUtils;

/**
 * sentinel哨兵默认实现
 * <p>
 * 此实现按accessKey在内存中计数来控制流量,不能用于集群服务访问流量控制。
 * 
 */
public class DefaultSentinel implements Sentinel {

	protected Map<String, AtomicInteger> sessionKeys = MapUtils.newConcurrentHashMap();
	// 同时允许执行的请求数，超出后进入等待
	protected int allowLimit = 1;
	// 执行与等待请求数的上限，超出后抛出异常
	protected int waitingLimit = 5;

	/**
	 * 获取key可否访问标识
	 * 
	 * 判断当前key可执行操作类型并且返回此操作的类型
	 * 
	 * @param key
	 *            可否访问关联字符串
	 * @return 返回此key对应的可操作类型 {@link ExecutionHandler}
	 */
	public ExecutionHandler canAccess(String key) {
		// 放入key并累加: compute与release的清除互斥, 计数不会被替换或脱离map
		AtomicInteger ai = sessionKeys.compute(key, (k, v) -> new AtomicInteger(v == null ? 1 : v.get() + 1));
		// 累加后的请求数
		int size = ai.get();
		// 判断处理情况
		if (size <= allowLimit) {
			// With the defaults, count 1 runs, counts 2 to 5 wait, and the 6th throws.
			return ExecutionHandler.run;
		} else if (size > allowLimit && size <= waitingLimit) {
			return ExecutionHandler.waiting;
		} else {
			// The count is already raised when this throws; only release lowers it again.
			throw new RequestOverLimitException("accessKey [" + key + "] request over limit[" + waitingLimit + "]");
		}
	}

	/**
	 * <strong>谨慎使用:</strong>
	 * <p>
	 * 释放本次操作.递减关联的请求计数
	 * 
	 * @param key
	 *            访问的定义的字符串
	 */
	public void release(String key) {
		// 递减, 如果key上请求为0则清除此key (与canAccess互斥); releasing an unknown or already
		// removed key does nothing. Dropping the key at zero keeps only keys with outstanding requests.
		sessionKeys.computeIfPresent(key, (k, ai) -> ai.get() == 1 ? null : new AtomicInteger(ai.get() - 1));
	}

	/**
	 * 获取哨兵当前执行类型
	 * 
	 * @param key
	 *            访问的定义的字符串
	 * @return 返回此key对应的可操作类型 {@link ExecutionHandler}
	 */
	public ExecutionHandler getCurrentExecutionHandler(String key) {
		// 获取原子整数类型
		AtomicInteger ai = sessionKeys.get(key);
		// 判断处理情况
		if (ai != null) {
			// Reads without incrementing, so asking does not count as a request.
			int size = ai.intValue();
			if (size <= allowLimit) {
				return ExecutionHandler.run;
			} else if (size > allowLimit && size <= waitingLimit) {
				return ExecutionHandler.waiting;
			} else {
				throw new RequestOverLimitException("accessKey [" + key + "] request over limit[" + waitingLimit + "]");
			}
		}
		// A key with no counter has no pending requests, so it may run.
		return ExecutionHandler.run;
	}

	public Object get(String key) {
		return sessionKeys.get(key);
	}
}
