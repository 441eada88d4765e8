package org.hw.sml.support;

import org.hw.sml.core.SqlMarkupAbstractTemplate;
import org.hw.sml.support.ioc.BeanHelper;

/**
 * The program's templates as the container holds them.
 */
public class SmlAppContextUtils {
	/**
	 * the bean sqlMarkupAbstractTemplate
	 */
	public static SqlMarkupAbstractTemplate getSqlMarkupAbstractTemplate() {
		// Returns null when no bean has this name. A bean of another type under this name throws
		// ClassCastException.
		return (SqlMarkupAbstractTemplate) BeanHelper.getBean("sqlMarkupAbstractTemplate");
	}
}
