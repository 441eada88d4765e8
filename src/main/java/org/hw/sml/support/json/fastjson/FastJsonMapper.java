/*
 * Mapper backed by fastjson. Its serializer features are parsed from a comma-separated name list
 * on the first toJson call and then reused, and dates are written with the configured format.
 */
package org.hw.sml.support.json.fastjson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;

public class FastJsonMapper implements ArrayJsonMapper{

	private String serializerFeatures="WriteMapNullValue";
	private String dateFormat="yyyy-MM-dd HH:mm:ss";
	private SerializerFeature[] sfs;
	
	/**
	 * Each name must match a SerializerFeature constant exactly, or Enum.valueOf throws
	 * IllegalArgumentException. For example, "WriteMapNullValue, QuoteFieldNames" fails on the
	 * leading space. The default gives a one-element array.
	 */
	public void init(){
		String[] sfstr=serializerFeatures.split(",");
		sfs=new SerializerFeature[sfstr.length];
		for (int i=0;i<sfstr.length;i++) {
			sfs[i]=SerializerFeature.valueOf(sfstr[i]);
		}
	} 
	
	@Override
	public <T> T toObj(String json, Class<T> t) {
		// Any parse failure yields null, whereas toArray lets fastjson exceptions propagate.
		try {
			return JSON.parseObject(json, t);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toJson(Object obj) {
		// A non-null array set through setSfs skips parsing entirely.
		if(sfs==null){
			init();
		}
		// Setting the date format to null falls back to fastjson's own date output.
		if(dateFormat==null){
			return JSON.toJSONString(obj, sfs);
		}else{
			return JSON.toJSONStringWithDateFormat(obj, dateFormat, sfs);
		}
	}

	@Override
	public <T> List<T> toArray(String json, Class<T> t) {
		return JSON.parseArray(json, t);
	}
	public SerializerFeature[] getSfs() {
		return sfs;
	}
	public void setSfs(SerializerFeature[] sfs) {
		this.sfs = sfs;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

}
