package org.hw.sml.manager.support.queue;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fixed-capacity cache in insertion order, where get moves a hit to the end so the first entry is
 * the least recently used.
 */
public class LRUCache<T> implements Cache<T>, Serializable {

	private static final long serialVersionUID = 1L;
	protected LinkedHashMap<String, T> caches;
	protected ReentrantLock lock;
	protected int maxHeath;

	public LRUCache(int maxHeath) {
		caches = new LinkedHashMap<String, T>();
		lock = new ReentrantLock();
		this.maxHeath = maxHeath;
	}

	public LRUCache() {
		caches = new LinkedHashMap<String, T>();
		lock = new ReentrantLock();
		maxHeath = 1000;
	}

	@Override
	public void put(String key, T value) {
		lock.lock();
		try {
			// With the default size of 1000, the 1001st distinct put drops the oldest entry. A put
			// of an existing key only replaces its value.
			if (caches.size() >= maxHeath && !caches.containsKey(key)) {
				// evict the least recently used entry
				caches.remove(caches.keySet().iterator().next());
			}
			caches.put(key, value);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public T get(String key) {
		lock.lock();
		try {
			// Remove then re-put moves the entry to the tail; null values are never refreshed this
			// way.
			T value = caches.remove(key);
			if (value != null) {
				caches.put(key, value);
			}
			return value;
		} finally {
			lock.unlock();
		}
	}

	public LinkedHashMap<String, T> getCaches() {
		lock.lock();
		try {
			// Returns the live map, so callers reading it after the lock is released are not
			// guarded by it.
			return caches;
		} finally {
			lock.unlock();
		}
	}
}
