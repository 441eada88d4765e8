package org.hw.sml.tools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * keeps the keys' spelling and order, and finds them whatever their case
 */
public class LinkedCaseInsensitiveMap<V> extends LinkedHashMap<String, V> {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> caseInsensitiveKeys = new HashMap<String, String>();

	@Override
	public V put(String key, V value) {
		// Only one spelling is kept per key. Putting "Accept" after "accept" removes the old
		// entry, so the key moves to the end; the same spelling keeps its place.
		String old = caseInsensitiveKeys.put(convertKey(key), key);
		if (old != null && !old.equals(key)) super.remove(old);
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> map) {
		// Each entry goes through put, so the case index stays in step with the entries.
		for (Map.Entry<? extends String, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public boolean containsKey(Object key) {
		// Non-String keys are never found.
		return key instanceof String && caseInsensitiveKeys.containsKey(convertKey((String) key));
	}

	@Override
	public V get(Object key) {
		if (!(key instanceof String)) return null;
		String realKey = caseInsensitiveKeys.get(convertKey((String) key));
		return realKey == null ? null : super.get(realKey);
	}

	@Override
	public V remove(Object key) {
		if (!(key instanceof String)) return null;
		String realKey = caseInsensitiveKeys.remove(convertKey((String) key));
		return realKey == null ? null : super.remove(realKey);
	}

	@Override
	public void clear() {
		caseInsensitiveKeys.clear();
		super.clear();
	}

	private String convertKey(String key) {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale, for example the
		// Turkish dotted I.
		return key == null ? null : key.toLowerCase(Locale.ENGLISH);
	}
}
