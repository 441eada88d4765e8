package org.hw.sml.manager.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The path placeholders of the matched route, name to value.
 */
public class Paths {
	/**
	 * Insertion-ordered, and returned live, so placeholders keep the order they were added in.
	 */
	private Map<String, String> paths = new LinkedHashMap<String, String>();

	public Map<String, String> getPaths() {
		return paths;
	}
}
