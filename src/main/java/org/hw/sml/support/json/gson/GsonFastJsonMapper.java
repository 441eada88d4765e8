/*
 * Mapper backed by Gson and configured once in the constructor to write null fields and format
 * dates as yyyy-MM-dd HH:mm:ss. Every conversion goes through that single Gson instance.
 */
package org.hw.sml.support.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;

public class GsonFastJsonMapper implements ArrayJsonMapper{

	public GsonFastJsonMapper(){
		GsonBuilder gsonBuilder=new GsonBuilder();
		// dateFormat already holds its value here, because field initializers run before the
		// constructor body even though they are declared below it.
		gsonBuilder.serializeNulls().setDateFormat(dateFormat);
		gson=gsonBuilder.create();
	}
	private String dateFormat="yyyy-MM-dd HH:mm:ss";
	private Gson gson;
	@Override
	public <T> T toObj(String json, Class<T> t) {
		return gson.fromJson(json, t);
	}

	@Override
	public String toJson(Object obj) {
		return gson.toJson(obj);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> toArray(String json, Class<T> t) {
		// Passing List<T> as a ParameterizedType lets Gson build elements of class t; with the raw
		// List class the element type would be unknown.
		return gson.fromJson(json, new ParameterizedTypeImpl(t));
	}

	private class ParameterizedTypeImpl implements ParameterizedType {
		Class<?> clazz;

		public ParameterizedTypeImpl(Class<?> clz) {
			clazz = clz;
		}

		public Type[] getActualTypeArguments() {
			return new Type[] { clazz };
		}

		public Type getRawType() {
			return List.class;
		}

		/**
		 * Null owner because List is a top-level type.
		 */
		public Type getOwnerType() {
			return null;
		}
	}
}
