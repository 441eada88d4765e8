/*
 * Marks a mapper interface and its methods: the type-level dbId is the default database, and each
 * method picks an operator and takes its SQL inline or by ifId.
 */
package org.hw.sml.manager.support.db.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface JdbcMapper {
	public enum Operator{
		query,update,batch;
	}
	
	public Operator operator() default Operator.query;
	
	public String dbId() default "";
	
	public String ifId() default "";
	
	public boolean debug() default false;
	
	public String sql() default "";
}
