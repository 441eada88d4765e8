/*
 * Mapper backed by Jackson that shares one ObjectMapper, whose date format is set at construction.
 * Each conversion returns null on failure rather than throwing.
 */
package org.hw.sml.support.json.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;

public class JackSonFastJsonMapper implements ArrayJsonMapper {

	public JackSonFastJsonMapper() {
		// objectMapper is already initialized here, since field initializers run before the
		// constructor body.
		objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));  
	}

	ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public <T> T toObj(String json, Class<T> t) {
		try {
			return objectMapper.readValue(json, t);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toJson(Object obj) {
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			// The error is only printed, so the caller receives null.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public <T> List<T> toArray(String json, Class<T> t) {

		try {
			// The collection type gives Jackson the element class, so array items become instances
			// of t rather than maps.
			return objectMapper.readValue(json, objectMapper.getTypeFactory()
					.constructCollectionType(List.class, t));
		} catch (Exception e) {
			return null;
		}
	}

}
