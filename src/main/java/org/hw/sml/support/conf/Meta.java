package org.hw.sml.support.conf;

import java.util.Map;

/**
 * Supplies metadata as a map from name to value.
 */
public interface Meta {
	/**
	 * meta配置
	 * 
	 * @return Map<String, Object>
	 */
	public Map<String, Object> metas();
}
