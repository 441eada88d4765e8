package org.hw.sml.support.el;

import java.util.Map;

import org.hw.sml.tools.MapUtils;

/**
 * Evaluates an expression with the beans and properties in scope.
 */
public abstract class ElContext {
	/**
	 * Both maps start empty. The setters replace them with the given maps rather than copying.
	 */
	protected Map<String, Object> beanMap = MapUtils.newLinkedHashMap();
	protected Map<String, String> properties = MapUtils.newLinkedHashMap();

	/**
	 * Gives the value with its type. Evaluation failures are thrown as ElException.
	 */
	public abstract BeanType evelBeanType(String elp) throws ElException;

	public void setBeanMap(Map<String, Object> beanMap) {
		this.beanMap = beanMap;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
