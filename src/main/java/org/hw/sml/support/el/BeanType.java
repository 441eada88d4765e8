package org.hw.sml.support.el;

/**
 * A value with its type (null when the value is null).
 */
public class BeanType {
	private Object v;
	private Class<?> type;

	public BeanType(Object v, Class<?> type) {
		this.v = v;
		this.type = type;
	}

	/**
	 * The evaluated value, which is all that evelV returns.
	 */
	public Object getV() {
		return v;
	}

	public Class<?> getType() {
		return type;
	}
}
