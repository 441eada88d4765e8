package org.hw.sml.manager.handler;

import java.util.Map;

/**
 * Runs on the request parameters before an operator uses them; it may change any of them,
 * "ifId" included.
 */
public interface DoBefore {
	/**
	 * Changes made to the map are seen by the operator afterwards.
	 */
	void doBefore(Map<String, String> params);
}
