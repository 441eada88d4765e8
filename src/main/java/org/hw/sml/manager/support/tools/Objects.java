package org.hw.sml.manager.support.tools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Map;

import org.hw.sml.tools.MapUtils;

public class Objects {
	/**
	 * prefix.property -> String value for each readable property of the bean
	 */
	public static Map<String, String> toSimpleModel(String prefix, Object bean) {
		Map<String, String> result = MapUtils.newLinkedHashMap();
		try {
			// Stopping at Object.class leaves out getClass.
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				if (pd.getReadMethod() != null) {
					// A null property value becomes the text "null".
					result.put(prefix + "." + pd.getName(), String.valueOf(pd.getReadMethod().invoke(bean)));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return result;
	}
}
