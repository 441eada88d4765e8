package org.hw.sml.tools;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.builder.RequestBodyBuilder;
import org.hw.sml.manager.context.WebRouter;
import org.hw.sml.manager.excption.Exception400;
import org.hw.sml.manager.excption.Exception404;
import org.hw.sml.manager.excption.Exception405;
import org.hw.sml.manager.handler.ExceptionHandler;
import org.hw.sml.manager.model.Request;
import org.hw.sml.manager.model.Response;
import org.hw.sml.support.json.JsonMapperFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Result envelopes and request helpers for the resources.
 */
public class WebTools {

	/**
	 * Untyped targets such as Object or Map values get Long for whole numbers and Double
	 * otherwise, rather than Gson's default of Double for every number. For example, 5 gives 5L
	 * and 5.5 gives 5.5.
	 */
	private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/**
	 * {"flag":true,"data":data}; the bare data when the current request asks NOWRAPPER=true.
	 */
	public static Object buildResult(Object data) {
		HttpServletRequest request = WebRouter.getCurrentRequest();
		// Only a NOWRAPPER value equal to "true", ignoring case, drops the envelope. A missing
		// parameter, any other value, or no current request keeps it.
		if (request != null && "true".equalsIgnoreCase(request.getParameter("NOWRAPPER"))) {
			return data;
		}
		// The linked map keeps the keys in the order they are put, so the JSON always reads flag
		// first, then data.
		Map<String, Object> result = MapUtils.newLinkedHashMap();
		result.put("flag", true);
		result.put("data", data);
		return result;
	}

	/**
	 * The handler's answer when there is one; otherwise Exception400/404/405 give a Response of
	 * that status and any other exception a 500 Response carrying it.
	 */
	public static Object doException(Exception e, ExceptionHandler handler) {
		if (handler != null) {
			return handler.handle(e);
		}
		// The first matching type wins. Any type not listed gives 500, and only a 500 carries the
		// exception itself in the Response.
		int status = e instanceof Exception400 ? 400 : e instanceof Exception404 ? 404 : e instanceof Exception405 ? 405 : 500;
		Response response = new Response(status, status == 500 ? e : null);
		response.setExceptionMsg(e.getMessage());
		return response;
	}

	/**
	 * {"flag":false,"msg":msg,"data":null}
	 */
	public static Object buildErrResult(String msg) {
		Map<String, Object> result = MapUtils.newLinkedHashMap();
		result.put("flag", false);
		result.put("msg", msg);
		result.put("data", null);
		return result;
	}

	/**
	 * The request parameters with ifId; a non-form body is merged in as parameter "_bodyType_"
	 * says (map by default, list or char).
	 */
	public static Map<String, String> buildQueryParams(String ifId, Request request) throws IOException {
		Map<String, String> params = request.getParams();
		// This writes into the map getParams returned, so a client-sent ifId is replaced by the
		// route's value.
		params.put("ifId", ifId);
		// A null content type counts as non-form, so the body is still read and merged.
		if (!isFormMethod(request)) {
			String body = request.getRequestBody();
			if (SmlTools.isNotEmpty(body)) {
				new RequestBodyBuilder(MapUtils.get(params, "_bodyType_", "map"), body, params).execute();
			}
		}
		return params;
	}

	public static boolean isFormMethod(Request request) {
		String contentType = request.getContentType();
		// This uses contains, not equals, so "application/x-www-form-urlencoded; charset=UTF-8"
		// still counts as a form.
		return contentType != null && (contentType.contains("application/x-www-form-urlencoded") || contentType.contains("multipart/"));
	}

	public static Map<String, String> toMap(Request request) {
		return request.getParams();
	}

	public static String getRequestBody(Request request) throws IOException {
		return request.getRequestBody();
	}

	public static String toGson(Object obj) {
		return gson.toJson(obj);
	}

	public static String toJson(Object obj) {
		return JsonMapperFactory.createJsonMapper().toJson(obj);
	}

	/**
	 * null for null, blank or invalid JSON
	 */
	public static <T> T fromGson(String json, Class<T> clazz) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			return gson.fromJson(json, clazz);
		} catch (RuntimeException e) {
			// Any Gson failure, bad syntax or a type mismatch, returns null, the same as blank
			// input or the JSON literal null.
			return null;
		}
	}
}
