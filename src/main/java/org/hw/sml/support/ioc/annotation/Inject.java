package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field with a bean: by field name or type when value is empty, by bean name, or with the
 * property named in "${key}".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
	/**
	 * Text other than "${key}" is a whole bean name; empty falls back to the field name or type.
	 */
	String value() default "";

	/**
	 * a required field still missing at the end of the start is logged as an error
	 */
	boolean required() default true;
}
