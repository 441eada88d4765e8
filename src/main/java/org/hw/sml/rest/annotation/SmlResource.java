package org.hw.sml.rest.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A routed resource: on a class the path prefix, on a public method the rest of the path.
 * "{name}" segments are placeholders; an empty method accepts every HTTP method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface SmlResource {
	// Slashes at either end are optional: Router collapses runs of "/" and drops a trailing one.
	String value() default "";

	String method() default "";

	String produces() default "application/json";
}
