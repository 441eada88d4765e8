package org.hw.sml.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * mutable ordered maps from alternating keys and values
 */
public class Maps {

	public static Map<String, Object> newMapObject(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// An odd trailing key is dropped: ("a", 1, "b") gives {a=1}. A repeated key keeps its
		// first position and takes the last value.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			map.put(String.valueOf(kv[i]), kv[i + 1]);
		}
		return map;
	}

	public static Map<String, String> newMap(String... kv) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}
}
