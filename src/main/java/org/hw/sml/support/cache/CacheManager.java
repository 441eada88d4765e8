package org.hw.sml.support.cache;

import java.util.Map;

import org.hw.sml.plugin.Plugin;

/**
 * 缓存管理基类
 * 
 */
public interface CacheManager extends Plugin {
	/**
	 * get缓存
	 * 
	 * @param key
	 * @return
	 */
	Object get(String key);

	/**
	 * 设置缓存
	 * 
	 * @param key
	 * @param value
	 * @param expire
	 */
	void set(String key, Object value, int expire);

	/**
	 * 缓存是否存在
	 * 
	 * @param key
	 * @return
	 */
	boolean contain(String key);

	/**
	 * 清楚缓存
	 * 
	 * @param key
	 */
	void remove(String key);

	/**
	 * 清楚缓存
	 * 
	 * @param keyStart
	 * @return
	 */
	int clearKeyStart(String keyStart);

	/**
	 * 匹配键值对,适用于CacheSet,不适用于Cache
	 * 
	 * @param keyStart
	 * @return
	 */
	Map<String, Object> getKeyStart(String keyStart);

	/**
	 * (慎用)不能清理CacheSet
	 * 
	 * @return
	 */
	int clear();
}
