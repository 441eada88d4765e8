/*
 * Null-object adapter that holds an optional ArrayJsonMapper and forwards toObj, toJson and
 * toArray to it unchanged. When no mapper was given, each method returns null instead of failing.
 */
package org.hw.sml.support.json;

import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;

/**
 * 委托给实际的json映射器，未设置映射器时返回null
 * @project sml
 */
public class FastJsonMpperWrapper implements ArrayJsonMapper{

	/**
	 * Stays null when built with the no-argument constructor, which is why every method checks it
	 * first.
	 */
	private ArrayJsonMapper jsonMapper;
	
	public FastJsonMpperWrapper(){
		
	}
	public FastJsonMpperWrapper(ArrayJsonMapper jsonMapper){
		this.jsonMapper=jsonMapper;
	}
	@Override
	public <T> T  toObj(String json, Class<T> t) {
		if(jsonMapper==null){
			return null;
		}
		return jsonMapper.toObj(json, t);
	}

	@Override
	public String toJson(Object obj) {
		if(jsonMapper==null){
			return null;
		}
		return jsonMapper.toJson(obj);
	}

	@Override
	public <T> List<T> toArray(String json, Class<T> t) {
		if(jsonMapper==null){
			return null;
		}
		return jsonMapper.toArray(json, t);
	}

}
