/*
 * Chooses one process-wide JSON mapper and caches it. On the first call it probes the classpath
 * for fastjson, then Jackson, then Gson, and takes the first it finds. It logs the chosen class
 * and instantiates it, and later calls return that cached instance.
 */
package org.hw.sml.support.json;

import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;

/**
 * @project sml
 */
public class JsonMapperFactory {
	private static ArrayJsonMapper jm;
	public static ArrayJsonMapper createJsonMapper() {
		if(jm!=null){
			return jm;
		}
		// Used only when none of the three libraries is present; its methods return null while it
		// holds no delegate.
		String jsonClass="org.hw.sml.support.json.FastJsonMpperWrapper";
		if (ClassUtil.hasClass("com.alibaba.fastjson.JSON")) {
			jsonClass="org.hw.sml.support.json.fastjson.FastJsonMapper";
		}else if(ClassUtil.hasClass("com.fasterxml.jackson.databind.ObjectMapper")){
			jsonClass="org.hw.sml.support.json.jackson.JackSonFastJsonMapper";
		}else if(ClassUtil.hasClass("com.google.gson.Gson")){
			jsonClass="org.hw.sml.support.json.gson.GsonFastJsonMapper";
		}
		LoggerHelper.getLogger().info(JsonMapperFactory.class, new StringBuilder("json-engine[").append(jsonClass).append("]").toString());
		jm=	ClassUtil.newInstance(jsonClass, ArrayJsonMapper.class);
		return jm; 
	}
}
