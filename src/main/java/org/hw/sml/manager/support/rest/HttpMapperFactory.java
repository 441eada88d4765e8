/*
 * Builds client proxies for interfaces annotated with @SmlResource, so that each interface call
 * becomes one HTTP request. getBean and getMapper hand the interface to MethodProxyFactory with an
 * HttpInvocationHandler. Its invoke reads the class and method annotations, sorts arguments into
 * path, query, header, body and output-stream slots, configures an Https request, then converts
 * the response according to the method's return type. jsonMapper must be set through init or
 * setJsonMapper before any call that serializes a body object or parses a collection or object
 * result. Network and I/O failures come back as HttpMapperException with a status code.
 */
package org.hw.sml.manager.support.rest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.plugin.Debug;
import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.rest.annotation.Body;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.aop.MethodProxyFactory;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.ioc.BeanTypeFactory;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;

/*
 * Creates HTTP client proxies for interfaces annotated with @SmlResource.
 */
public class HttpMapperFactory extends Debug.Debuger implements BeanTypeFactory{
	/**
	 * Connect and read timeouts handed to every Https request built by invoke; no setter is shown,
	 * so these defaults apply.
	 */
	private int connectTimeout = 5000;
	private int rwTimeout = 120000;
	/**
	 * Null until init or setJsonMapper runs; init keeps an injected mapper and creates a default
	 * one only when none was set.
	 */
	private ArrayJsonMapper jsonMapper;
	
	public void init() {
		if (jsonMapper == null) {
			jsonMapper = JsonMapperFactory.createJsonMapper();
		}
	}
	
	public <T> T getMapper(Class<T> t) {
		return  MethodProxyFactory.newInstance(t, new HttpInvocationHandler<T>(t));
	}
	
	class HttpInvocationHandler<T> implements InvocationHandler {
		private Class<T> clazz;

		public HttpInvocationHandler(Class<T> clazz) {
			this.clazz = clazz;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			SmlResource bhttp = clazz.getAnnotation(SmlResource.class);
			Assert.notNull(bhttp, clazz.toString() + " is not has @SmlResource");
			String prevalue = bhttp.value();
			SmlResource mhttp = method.getAnnotation(SmlResource.class);
			Assert.notNull(mhttp, method.toString() + " is not has @SmlResource");
			String mvalue = mhttp.value();
			// An empty method attribute means GET; any value other than GET or POST is sent as a
			// custom method below.
			String methodtype = SmlTools.isEmpty(mhttp.method())?"GET":mhttp.method();
			String urls=reBuildPathByContextPath(prevalue)+"/"+reBuildPathByContextPath(mvalue);
			if(mvalue.startsWith("http") && mvalue.contains("://")) {
				urls=reBuildPathByContextPath(mvalue);
			}
			// The join adds an extra slash, as in /api/ + / + /users, which getPaths collapses to
			// /api/users.
			String[] pathfields = getPaths(urls);
			String url = pathfields[0];
			Annotation[][] annotations = method.getParameterAnnotations();
			Map<String, Object> pathvalues = MapUtils.newLinkedHashMap();
			Map<String, Object> queryvalues = MapUtils.newLinkedHashMap();
			Map<String,Object> headervalues=MapUtils.newLinkedHashMap();
			Object body = null;
			OutputStream os=null;
			Class<?>[] clazzes=method.getParameterTypes();
			for (int i = 0; i < annotations.length; i++) {
				Annotation[] annos = annotations[i];
				Object value = args[i];
				Class<?> pclass=clazzes[i];
				// An unannotated OutputStream argument receives the response through bos; if
				// several are given, the last one wins.
				if (annos.length == 0 && value instanceof OutputStream) {//输出或者下载文件
					os=(OutputStream) value;
				}
				for (Annotation anno : annos) {
					if (anno.annotationType().equals(Param.class)) {
						Param pm = (Param) anno;
						// Params with pos header become request headers, all others query
						// parameters; only the first name in value() is used.
						if(pm.pos().equals("header")) {
							headervalues.put(pm.value()[0],getParamValue(value,pm.defaultValue(),pclass));
						}else {
							queryvalues.put(pm.value()[0],getParamValue(value,pm.defaultValue(),pclass));
						}
					} else if (anno.annotationType().equals(PathParam.class)) {
						pathvalues.put(((PathParam) anno).value(), value);
					} else if (anno.annotationType().equals(Body.class)) {
						body = value;
					}
				}
			}
			for (Map.Entry<String, Object> entry : pathvalues.entrySet()) {
				// Replaces each {name} placeholder, so /users/{id} with id 7 becomes /users/7;
				// placeholders without a matching @PathParam stay literal.
				url = url.replace("{" + entry.getKey() + "}", entry.getValue().toString());
			}
			Https https = null;
			if (methodtype.equals("GET")) {
				https = Https.newGetHttps(url);
			} else if (methodtype.equals("POST")) {
				https = Https.newPostBodyHttps(url);
				// Without a @Body argument the POST is labelled as a urlencoded form.
				if(body==null) {
					https.header("content-type","application/x-www-form-urlencoded");
				}
			} else {
				https = Https.newPostHttps(url).method(methodtype);
			}
			https.debug(debug()).uriOptionOpen().connectTimeout(connectTimeout).withReadTimeout(rwTimeout);
			for (Map.Entry<String, Object> entry : headervalues.entrySet()) {
				https.getHeader().put(entry.getKey(), String.valueOf(entry.getValue())) ;
			}
			for (Map.Entry<String, Object> entry : queryvalues.entrySet()) {
				https.getParamer().add(entry.getKey(), String.valueOf(entry.getValue())) ;
			}
			// Any produces value other than application/json, compared ignoring case, is sent as
			// content-type after the POST form default; multipart values also switch Https into
			// upload mode.
			if(!mhttp.produces().equalsIgnoreCase("application/json")) {
				https.header("content-type", mhttp.produces());
				if(mhttp.produces().contains("multipart/form-data"))
					https.upFile();
			}
			// Bytes, upload parts and strings are sent as they are; any other object is serialized
			// with jsonMapper.
			if (body != null) {
				if(body instanceof byte[]) {
					https.body((byte[])body);
				}else if(body instanceof Https.UpFile[]) {
					https.body((Https.UpFile[])body);
				}else if(body instanceof Https.UpFile) {
					https.body((Https.UpFile)body);
				}else if(body instanceof String) {
					https.body(body.toString());
				}else{
					https.body(jsonMapper.toJson(body));
				}
			}
			if(os!=null) {
				https.bos(os);
			}
			Class<?> c=method.getReturnType();
			try {
				// The return type picks the response handling: void discards it, InputStream or a
				// supertype such as Object gets the raw stream, arrays use query(), String gets
				// the raw text, and collections and other types are parsed as JSON.
				if(c==null || c.equals(Void.class) || c.equals(void.class)){
					https.execute();
					return null;
				}
				if(c.isAssignableFrom(InputStream.class)) {
					https.onlyIs();
					https.execute();
					return https.getInputStream();
				}
				if(c.isArray()){
					return https.query();
				}
				if(c.equals(String.class)){
					return https.execute();
				}
				if(Collection.class.isAssignableFrom(c)){
					String res=https.execute();		
					// The element type comes from the generic return type, so List<User> parses
					// into User elements.
					return jsonMapper.toArray(res, ClassUtil.getMethodGenericReturnType(method.getGenericReturnType()));
				}
				String res=https.execute();	
				return jsonMapper.toObj(res, c);
			}catch(SocketTimeoutException e) {
				throw new HttpMapperException(503, "mapper[" + https.getUrl() + "]-" + e.getMessage());
			}catch(ConnectException e) {
				throw new HttpMapperException(502, "mapper[" + https.getUrl() + "]-" + e.getMessage());
			}catch(FileNotFoundException e) {
				throw new HttpMapperException(404, "mapper[" + https.getUrl() + "]-" + e.getMessage());
			} catch (IOException e) {
				throw new HttpMapperException(https.getResponseStatus(), "mapper[" + https.getUrl() + "]-" + e.getMessage());
			} catch (Throwable e) {
				throw new HttpMapperException(https!=null?https.getResponseStatus():500, "mapper[" + https.getUrl() + "]-" + e.getMessage());
			}
			
		}
	}

	// 处理url逃逸
	private static String[] getPaths(String url) {
		List<String> result = MapUtils.newArrayList();
		String path = url.replaceAll("/{1,}", "/");
		path = path.replaceFirst(":/", "://");
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		result.add(path);
		return result.toArray(new String[0]);
	}
	private static String reBuildPathByContextPath(String path) {
		return BeanHelper.reBuildPathByContextPath(path);
	}
	private static String getParamValue(Object value, String defaultValue,Class<?> pclass) {
		// A null argument falls back to a non-empty defaultValue; otherwise String.valueOf turns
		// null into the text null.
		if (value == null && SmlTools.isNotEmpty(defaultValue)) {
			return defaultValue;
		}
		return String.valueOf(value);
	}
	public ArrayJsonMapper getJsonMapper() {
		return jsonMapper;
	}
	public void setJsonMapper(ArrayJsonMapper jsonMapper) {
		this.jsonMapper = jsonMapper;
	}

	@Override
	public <T> T getBean(Class<T> claszz) {
		// Only interfaces carrying @SmlResource get a proxy; anything else yields null.
		if(claszz.getAnnotation(SmlResource.class)!=null&& claszz.isInterface()) {
			return getMapper(claszz);
		}
		return null;
	}
}
