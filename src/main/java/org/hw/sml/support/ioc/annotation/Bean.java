package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean class, or a method of a @Config class whose result is a bean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Bean {
	/**
	 * the bean name; empty means the method name, or the simple class name with a lower-case first letter
	 */
	String value() default "";

	/**
	 * properties under this prefix are bound into the bean
	 */
	String prefix() default "";

	/**
	 * methods of one config run in ascending order
	 */
	int order() default 0;

	/**
	 * a no-arg method called once the bean is bound and injected
	 */
	String initMethod() default "";

	/**
	 * skip the method when a bean of the same name or of its return type exists
	 */
	boolean conditionalOnMissingBean() default false;

	/**
	 * every class (or package) must be on the classpath
	 */
	String[] conditionOnExistsPkgs() default {};

	/**
	 * every property must be "true", or equal the value given as key=value
	 */
	String[] conditionOnMatchVals() default {};

	/**
	 * every property must have a non-empty value
	 */
	String[] conditionalOnExistsVals() default {};
}
