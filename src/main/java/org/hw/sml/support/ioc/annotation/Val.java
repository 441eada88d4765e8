package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field with a value: "${key}" placeholders are replaced by properties, "#{expr}" is
 * evaluated.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Val {
	String value();

	/**
	 * a required value still missing at the end of the start is logged as an error
	 */
	boolean required() default true;
}
