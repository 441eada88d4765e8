/*
 * Binds a mapper method parameter to a named SQL parameter; JdbcMapperFactory reads only value and
 * passes the raw argument.
 */
package org.hw.sml.manager.support.db.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.PARAMETER)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface JdbcParam {
    public String value();
    public String type() default "char";
    public String defaultValue() default "";
}
