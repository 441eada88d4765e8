package org.hw.sml.core.build;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hw.sml.tools.MapUtils;

public class SmlTools {
	/**
	 * null, an empty char sequence, collection, map or array
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) return true;
		if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
		if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
		if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
		// Works for arrays of any component type, primitives included.
		if (obj.getClass().isArray()) return Array.getLength(obj) == 0;
		// Any other object, including 0 and false, is not empty.
		return false;
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/**
	 * flattens nested maps to a.b.c keys; lists of scalars are joined with ',', lists of maps
	 * become key[i].sub; null becomes ""
	 */
	public static Map<String, String> rebuildSimpleKv(Map<String, Object> map) {
		Map<String, String> result = MapUtils.newLinkedHashMap();
		rebuild("", map, result);
		return result;
	}

	private static void rebuild(String prefix, Object value, Map<String, String> result) {
		if (value instanceof Map) {
			// At the top level the prefix is empty, so keys get no leading dot.
			String pre = prefix.length() > 0 ? prefix + "." : prefix;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				rebuild(pre + String.valueOf(entry.getKey()), entry.getValue(), result);
			}
		} else if (value instanceof List) {
			List<String> scalars = MapUtils.newArrayList();
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				// {"a":[{"b":1},{"b":2}]} gives a[0].b=1 and a[1].b=2.
				if (list.get(i) instanceof Map) rebuild(prefix + "[" + i + "]", list.get(i), result);
				else scalars.add(toString(list.get(i)));
			}
			// An empty list gives the key with "". A list of only maps gets no key of its own; in
			// [1,{x:2},3] the scalars give "1,3" and the map gives key[1].x=2.
			if (!scalars.isEmpty() || list.isEmpty()) result.put(prefix, String.join(",", scalars));
		} else {
			result.put(prefix, toString(value));
		}
	}

	private static String toString(Object v) {
		if (v == null) return "";
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// Whole doubles lose the ".0": 3.0 gives "3". From 1e15 up, the plain form is kept,
			// e.g. "1.0E15"; NaN fails d == rint(d).
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
		}
		return String.valueOf(v);
	}
}
