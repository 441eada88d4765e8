/*
 * Reorders the comma-separated instance list from the delegate by weighted random choice. One
 * entry is picked with probability proportional to its weight and put first, and the rest follow
 * in their original order. Entries have the form host:port with an optional ":weight".
 */
package org.hw.sml.config.api;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Strings;

public class LbConfWrapper extends ConfWrapper {

	public LbConfWrapper(Conf delegate) {
		super(delegate);
	}

	@Override
	public String getInstanceIds(String serverName, String namespaceId, boolean onlyHealth) {
		String key = super.getInstanceIds(serverName, namespaceId, onlyHealth);
		if (SmlTools.isEmpty(key)) {
			return key;
		}
		// A single entry is returned as host:port with any weight dropped; it must contain at
		// least one colon.
		if (!key.contains(",")) {
			String[] ks = key.split(":");
			return new StringBuilder(ks[0]).append(":").append(ks[1]).toString();
		}
		String[] ks = key.split(",");
		Map<String, Integer> uris = MapUtils.newLinkedHashMap();
		for (String k : ks) {
			String[] parts = k.split(":");
			int it = Integer.parseInt(parts.length >= 3 ? parts[2] : "1");
			// If host:port appears twice, the later weight replaces the earlier one, and the entry
			// keeps its first position.
			uris.put(new StringBuilder(parts[0]).append(":").append(parts[1]).toString(), it);
		}
		List<String> result = getLbResult(uris);
		return Strings.join(result.toArray(new String[result.size()]), ",");
	}

	/**
	 * For {a:3, b:1} the total is 4: index 0 to 2 picks a and index 3 picks b, giving [a, b] or
	 * [b, a]. The total weight must be positive, or nextInt throws IllegalArgumentException.
	 */
	public static List<String> getLbResult(Map<String, Integer> uris) {
		int i = 0;
		for (Map.Entry<String, Integer> entry : uris.entrySet()) {
			i += entry.getValue();
		}
		int index = new Random().nextInt(i);
		String first = null;
		int indexStart = 0;
		List<String> result = MapUtils.newArrayList();
		for (Map.Entry<String, Integer> entry : uris.entrySet()) {
			int now = entry.getValue();
			if (index >= indexStart && index < indexStart + now) {
				first = entry.getKey();
				break;
			}
			indexStart += now;
		}
		result.add(first);
		for (Map.Entry<String, Integer> entry : uris.entrySet()) {
			if (!result.contains(entry.getKey())) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

}
