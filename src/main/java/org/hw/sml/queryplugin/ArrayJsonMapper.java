package org.hw.sml.queryplugin;

import java.util.List;

/**
 * json mapper for beans, maps and lists
 */
public interface ArrayJsonMapper {
	<T> T toObj(String json, Class<T> t);

	String toJson(Object obj);

	<T> List<T> toArray(String json, Class<T> t);
}
