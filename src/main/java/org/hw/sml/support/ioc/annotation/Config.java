package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose @Bean methods make beans; conditions as on @Bean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {
	/**
	 * all "before" configs run ahead of all "after" configs
	 */
	Type value() default Type.before;

	/**
	 * configs of one type run in ascending order
	 */
	int order() default 0;

	/**
	 * properties under this prefix are bound into the config instance
	 */
	String prefix() default "";

	/**
	 * every class (or package) must be on the classpath
	 */
	String[] conditionOnExistsPkgs() default {};

	/**
	 * every property must be "true", or equal the value given as key=value
	 */
	String[] conditionOnMatchVals() default {};

	/**
	 * like conditionOnMatchVals, but a missing property counts as true
	 */
	String[] conditionOnMatchValMissingTrue() default {};

	/**
	 * every property must have a non-empty value
	 */
	String[] conditionalOnExistsVals() default {};

	public enum Type {
		before, after
	}
}
