/*
 * eval copies the instance context into the caller's map, which it changes in place, and returns
 * the input string unchanged; a null map is replaced with a fresh one. Elp declares no members.
 */
package org.hw.sml.manager.support.mock;

import java.util.HashMap;
import java.util.Map;

import org.hw.sml.tools.MapUtils;

/**
 * @category 数据模拟
 */
public class Mocks {

	/**
	 * @category 解析表达式
	 */
	public static interface Elp {

	}

	private Map<String, Object> context = MapUtils.newHashMap();

	public String eval(String evalStr, Map<String, Object> currentContext) {
		if (currentContext == null) {
			currentContext = MapUtils.newHashMap();
		}
		currentContext.putAll(context);
		return evalStr;
	}

	public String eval(String evalStr) {
		return eval(evalStr, new HashMap<String, Object>());
	}
}
