package org.hw.sml.support.cache;

import java.util.Map;

import org.hw.sml.tools.MapUtils;

/**
 * In-memory cache; an expired entry is dropped when it is next read.
 */
public class DefaultCacheManager implements CacheManager {

	/**
	 * A concurrent map, so reads, writes and expiry removal can run on many threads.
	 */
	private Map<String, Entry> cache = MapUtils.newConcurrentHashMap();

	public static DefaultCacheManager newInstance() {
		return new DefaultCacheManager();
	}

	/**
	 * Nothing to start: expiry is checked on reading.
	 */
	public void init() {
	}

	public void destroy() {
		cache.clear();
	}

	public Object get(String key) {
		Entry entry = cache.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.expired()) {
			// Removes only this exact entry, so a value another thread set meanwhile is kept.
			cache.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	/**
	 * Keeps value for expire seconds, for ever when expire &lt;= 0; a null value removes the key.
	 */
	public void set(String key, Object value, int expire) {
		if (value == null) {
			cache.remove(key);
		} else {
			// expire is in seconds. For example, 60 at time t gives t+60000 ms. The 1000L keeps
			// the product in long, and 0 marks no expiry.
			cache.put(key, new Entry(value, expire > 0 ? System.currentTimeMillis() + expire * 1000L : 0));
		}
	}

	public boolean contain(String key) {
		// Expired entries count as absent and are dropped by this check.
		return get(key) != null;
	}

	public void remove(String key) {
		cache.remove(key);
	}

	public int clearKeyStart(String keyStart) {
		int count = 0;
		for (String key : cache.keySet()) {
			// Counts only the keys this call itself removed.
			if (key.startsWith(keyStart) && cache.remove(key) != null) {
				count++;
			}
		}
		return count;
	}

	public Map<String, Object> getKeyStart(String keyStart) {
		Map<String, Object> result = MapUtils.newLinkedHashMap();
		for (String key : cache.keySet()) {
			if (key.startsWith(keyStart)) {
				// Reads through get, so expired entries are left out and dropped.
				Object value = get(key);
				if (value != null) {
					result.put(key, value);
				}
			}
		}
		return result;
	}

	public int clear() {
		// The count includes expired entries not yet read.
		int count = cache.size();
		cache.clear();
		return count;
	}

	private static class Entry {
		private Object value;
		private long expireAt;

		Entry(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}

		boolean expired() {
			// An expireAt of 0 never expires.
			return expireAt > 0 && expireAt <= System.currentTimeMillis();
		}
	}
}
