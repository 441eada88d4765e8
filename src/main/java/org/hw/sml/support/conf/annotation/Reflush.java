package org.hw.sml.support.conf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注册在Bean or Config
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Reflush {
	/**
	 * 重载方法
	 * 
	 * @return
	 */
	public String value() default "";
}
