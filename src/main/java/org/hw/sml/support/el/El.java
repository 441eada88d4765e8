package org.hw.sml.support.el;

import java.util.Map;

/**
 * Decides a boolean expression.
 */
public interface El {
	/**
	 * Returns the truth of elp with varMap's entries as variables. Failures are thrown.
	 */
	boolean parser(String elp, Map<String, Object> varMap) throws Exception;

	/**
	 * Operator words usable in expressions, with the JavaScript operator each stands for.
	 */
	public enum ElOprator {
		/**
		 * Each op is padded with spaces on both sides, for example gt stands for " > ".
		 */
		and("and", " && "), or("or", " || "), eq("eq", " == "), neq("neq", " != "), gt("gt", " > "), gte("gte", " >= "), lt("lt", " < "), lte(
				"lte", " <= "), not("not", " ! ");
		public final String name;
		public final String op;

		ElOprator(String name, String op) {
			this.name = name;
			this.op = op;
		}
	}
}
