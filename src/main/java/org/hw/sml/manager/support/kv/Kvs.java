package org.hw.sml.manager.support.kv;

import java.util.List;

/**
 * Key-value store with an optional lifetime in minutes per entry.
 */
public interface Kvs<V> {
	V get(String key);

	/**
	 * @category 设置
	 * @param k
	 * @param v
	 * @param minute有效分钟数
	 * @return void
	 */
	void set(String k, V v, int minute);

	/**
	 * @category 获取以keys开头的key
	 * @param keys
	 * @return
	 */
	List<String> keys(String keys);
}
