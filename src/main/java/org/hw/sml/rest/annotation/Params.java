package org.hw.sml.rest.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All parameters as a map (or a bean): from "form" the request parameters, else the body;
 * mapper entries "a,b=c" copy the first value found under c, filter drops a and b.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Params {
	/**
	 * Any value other than "form" reads the body instead.
	 */
	String from() default "form";

	String[] mapper() default {};

	boolean filter() default false;
}
