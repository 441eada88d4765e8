package org.hw.sml.manager.handler;

/**
 * Turns an operator's exception into the answer.
 */
public interface ExceptionHandler {
	Object handle(Exception e);
}
