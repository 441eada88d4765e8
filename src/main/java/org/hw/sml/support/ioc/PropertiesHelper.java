package org.hw.sml.support.ioc;

import java.util.Map;

import org.hw.sml.tools.MapUtils;

public class PropertiesHelper {
	/**
	 * the entries whose key starts with prefix + ".", keyed without it; an empty prefix copies all
	 */
	public static Map<String, Object> getValuesWithoutPrefix(String prefix, Map<String, String> map) {
		Map<String, Object> result = MapUtils.newLinkedHashMap();
		if (map == null) return result;
		// The dot is added here, so prefix "db" turns "db.url" into "url" but leaves "dbx.url"
		// out.
		String pre = prefix == null || prefix.isEmpty() ? "" : prefix + ".";
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getKey().startsWith(pre)) result.put(entry.getKey().substring(pre.length()), entry.getValue());
		}
		return result;
	}
}
