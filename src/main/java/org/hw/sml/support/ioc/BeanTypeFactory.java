package org.hw.sml.support.ioc;

/**
 * A bean that makes beans of some types on demand; asked when no registered bean has the type.
 */
public interface BeanTypeFactory {
	/**
	 * a bean of this type, or null
	 */
	<T> T getBean(Class<T> clazz);
}
