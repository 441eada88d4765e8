package org.hw.sml.rest.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A request value: the names are tried in order (parameter, then header); defaultValue applies
 * when all are empty, must and enumStrs reject the value with 400. pos is for the client side
 * ("header" or the query).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
	String[] value();

	String defaultValue() default "";

	boolean must() default false;

	String[] enumStrs() default {};

	/**
	 * Only the client side reads this; the server tries parameter, then header, whatever pos says.
	 */
	String pos() default "";
}
