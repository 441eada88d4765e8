package org.hw.sml.core.resolver.exception;

/**
 * Unchecked, so resolver methods need not declare it.
 */
public class ResolverException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ResolverException(String msg) {
		super(msg);
	}
}
