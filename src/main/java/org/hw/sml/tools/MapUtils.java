package org.hw.sml.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hw.sml.core.build.SmlTools;

public final class MapUtils {

	public static <T> List<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <K, V> Map<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	public static <K, V> Map<K, V> newLinkedHashMap() {
		return new LinkedHashMap<K, V>();
	}

	public static <K, V> Map<K, V> newConcurrentHashMap() {
		return new ConcurrentHashMap<K, V>();
	}

	public static <V> Map<String, V> newLinkedCaseInsensitiveMap() {
		return new LinkedCaseInsensitiveMap<V>();
	}

	public static String getString(Map<String, ?> map, String key) {
		return getString(map, key, null);
	}

	public static String getString(Map<String, ?> map, String key, String def) {
		Object v = map == null ? null : map.get(key);
		return v == null ? def : String.valueOf(v);
	}

	public static int getInt(Map<String, ?> map, String key) {
		return getInt(map, key, 0);
	}

	public static int getInt(Map<String, ?> map, String key, int def) {
		Object v = map == null ? null : map.get(key);
		// Numbers are truncated by intValue, so 3.9 gives 3.
		if (v instanceof Number) return ((Number) v).intValue();
		if (SmlTools.isEmpty(v) || String.valueOf(v).trim().isEmpty()) return def;
		// Text that is not an integer throws NumberFormatException.
		return Integer.parseInt(String.valueOf(v).trim());
	}

	public static boolean getBoolean(Map<String, ?> map, String key, boolean def) {
		Object v = map == null ? null : map.get(key);
		if (SmlTools.isEmpty(v)) return def;
		// Only "true" in any case gives true; "1" or "yes" give false.
		return Boolean.valueOf(String.valueOf(v).trim());
	}

	public static <V> V get(Map<String, V> map, String key, V def) {
		V v = map == null ? null : map.get(key);
		return v == null ? def : v;
	}

	/**
	 * the first non-empty value among the keys
	 */
	public static String getsString(Map<String, ?> map, String... keys) {
		for (String key : keys) {
			// Unlike the other getters, map must not be null here.
			Object v = map.get(key);
			if (SmlTools.isNotEmpty(v)) return String.valueOf(v);
		}
		return null;
	}

	/**
	 * follows the keys through nested maps; the last value is the list
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getList(Map<String, ?> map, String... keys) {
		Object current = map;
		for (String key : keys) {
			// A missing step, or a step that is not a map, gives null.
			if (!(current instanceof Map)) return null;
			current = ((Map<String, ?>) current).get(key);
		}
		// A final value that is not a List throws ClassCastException.
		return (List<T>) current;
	}

	/**
	 * stable sort by the value under key; "desc" sorts descending, nulls go last
	 */
	public static void sort(List<Map<String, Object>> rows, final String key, String orderType) {
		// Any orderType other than "desc", null included, sorts ascending.
		final boolean desc = "desc".equalsIgnoreCase(orderType);
		// Collections.sort is stable, so rows with equal values keep their order.
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				Object va = a.get(key), vb = b.get(key);
				// Nulls are handled before the negation, so they go last in both directions.
				if (va == null || vb == null) return va == vb ? 0 : (va == null ? 1 : -1);
				int c = compareValue(va, vb);
				return desc ? -c : c;
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValue(Object a, Object b) {
		// Numbers compare by value across types, so Integer 2 sorts before Long 10.
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Comparable && a.getClass().equals(b.getClass()))
			return ((Comparable) a).compareTo(b);
		// Mixed types compare as text, where "10" sorts before "9".
		return a.toString().compareTo(b.toString());
	}

	/**
	 * new rows holding only to[i] = row.get(from[i])
	 */
	public static List<Map<String, Object>> rebuildMp(List<Map<String, Object>> rows, String[] from, String[] to) {
		List<Map<String, Object>> result = newArrayList();
		for (Map<String, Object> row : rows) {
			Map<String, Object> r = newLinkedHashMap();
			for (int i = 0; i < from.length; i++) {
				// to must be at least as long as from. Keys missing from a row give null values.
				r.put(to[i], row.get(from[i]));
			}
			result.add(r);
		}
		return result;
	}
}
