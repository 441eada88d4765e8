/*
 * Runtime annotation for methods with a required value string, a condition flag defaulting to true
 * and an optional condition expression string.
 */
package org.hw.sml.support.time.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Scheduler {

	public final static String min1 = "min1";

	boolean triggerdCondition() default true;

	String triggerdConditionElp() default "";

	String value();
}
