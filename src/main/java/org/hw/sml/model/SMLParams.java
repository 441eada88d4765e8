package org.hw.sml.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values a SQL template is resolved with; a later add of a name wins.
 */
public class SMLParams {
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public SMLParams add(String name, Object value) {
		map.put(name, value);
		return this;
	}

	/**
	 * called after the adds; the values are kept as added
	 */
	public void reinit() {
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
