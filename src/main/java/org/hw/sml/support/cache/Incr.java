package org.hw.sml.support.cache;

/**
 * 自增接口
 * 
 */
public interface Incr {
	/**
	 * 缓存自增
	 * 
	 * @param key
	 * @param expire
	 * @return
	 */
	long incr(String key, int expire);
}
