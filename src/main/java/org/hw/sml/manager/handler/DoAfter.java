package org.hw.sml.manager.handler;

/**
 * Runs on an operator's result; what it returns is answered instead.
 */
public interface DoAfter {
	/**
	 * Returning result unchanged keeps the operator's own answer.
	 */
	Object doAfter(Object params, Object result);
}
