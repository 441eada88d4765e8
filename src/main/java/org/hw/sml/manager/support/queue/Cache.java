/*
 * A string-keyed store: put saves a value under a key and get returns it.
 */
package org.hw.sml.manager.support.queue;

public interface Cache<T> {

	void put(String key, T value);

	T get(String key);
}
