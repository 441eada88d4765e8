/*
 * Merges a raw request body into a caller-supplied parameter map according to a body type. Map
 * JSON is flattened into keys, list JSON is joined into one listIds string, and a char body is
 * stored as listIds unchanged. The constructor only stores its arguments; execute changes the
 * given map in place, and an unknown type leaves it untouched.
 */
package org.hw.sml.manager.builder;

import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.tools.WebTools;
import org.hw.sml.tools.MapUtils;

public class RequestBodyBuilder {

	private String type;
	private String requestBody;
	private Map<String,String> params;
	
	
	/** 
	 * 构造方法.
	 */
	public RequestBodyBuilder(String type,String requestBody,Map<String,String> params) {
		this.type  = type;
		this.requestBody = requestBody;
		this.params = params;
	}
	
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void execute(){
		if(type.equalsIgnoreCase("map")){
			// Bodies shorter than three characters or lacking braces are skipped silently.
			if(requestBody!=null && requestBody.length()>2 && requestBody.contains("{") && requestBody.contains("}")){
				Map<String, String> bodyParams = WebTools.fromGson(requestBody, Map.class);
				if(bodyParams==null){
					throw new IllegalArgumentException("request body is not map json!"); 
				}else{
					params.putAll(SmlTools.rebuildSimpleKv((Map<String, Object>)(Map)bodyParams));
				}
				
			}
		}else if(type.equalsIgnoreCase("list")){
			List<Object> bodyParams = WebTools.fromGson(requestBody, List.class);
			if(bodyParams==null){
				throw new IllegalArgumentException("request body is not list json!"); 
			}else{
				// The separator defaults to a comma unless _bodyTypeSeparate_ is in params, so
				// ["a","b"] becomes "a,b".
				params.put("listIds", join(bodyParams, MapUtils.get(params, "_bodyTypeSeparate_", ",")));
			}
		}else if(type.equalsIgnoreCase("char")){
			params.put("listIds", requestBody);
		}
	}
	
	public String join(List<Object> ids,String separate) {  
        StringBuilder sb = new StringBuilder();  
        for (Object id : ids) {  
            sb.append(id).append(separate);  
        }  
        // drop the trailing separator
        if (sb.length() > 0) {
            // Trims one separator's length, e.g. "a,b," to "a,b"; an empty list gives an empty
            // string.
            sb.setLength(sb.length() - separate.length());
        }
       return sb.toString();  
    } 



	public String getType() {
		return type;
	}



	public String getRequestBody() {
		return requestBody;
	}



	public Map<String, String> getParams() {
		return params;
	}
}
