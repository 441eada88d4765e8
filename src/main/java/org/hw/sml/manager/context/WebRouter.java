/*
 * Dispatches servlet requests to annotated bean methods found by the inherited router and writes
 * their results to the response. The current request and response sit in thread-local slots, so
 * set must run before doService on the same thread and release after it; WebBuilder also reads
 * them. doService resolves the route, checks the HTTP method, fills each argument from servlet
 * objects, path captures, parameters or the body, and invokes the method. It then turns the result
 * into a download, a status, a redirect or a printed body.
 */
package org.hw.sml.manager.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.excption.Exception404;
import org.hw.sml.manager.excption.Exception405;
import org.hw.sml.manager.model.Downloader;
import org.hw.sml.manager.model.Pages;
import org.hw.sml.manager.model.Paths;
import org.hw.sml.manager.model.Request;
import org.hw.sml.manager.model.Response;
import org.hw.sml.manager.model.Uploader;
import org.hw.sml.manager.servlet.WebRequest;
import org.hw.sml.manager.tools.WebTools;
import org.hw.sml.rest.annotation.Body;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.Params;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.route.Router;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.el.ElException;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;

public class WebRouter extends Router {

	/**
	 * Per-thread slots filled by set and cleared by release; doService, getParamer and WebBuilder
	 * read them without arguments.
	 */
	private static ThreadLocal<HttpServletRequest> requests = new ThreadLocal<HttpServletRequest>();
	private static ThreadLocal<HttpServletResponse> responses = new ThreadLocal<HttpServletResponse>();

	
	/**
	 * Binds the request and response to the current thread.
	 */
	public static void set(HttpServletRequest request,
			HttpServletResponse response) {
		requests.set(request);
		responses.set(response);
	}

	public static HttpServletRequest getCurrentRequest() {
		return requests.get();
	}

	public static HttpServletResponse getCurrentResponse() {
		return responses.get();
	}

	/**
	 * Clears the request and response bound to the current thread.
	 */
	public static void release() {
		// remove drops the entries, so a pooled thread does not carry this request into the next
		// one.
		requests.remove();
		responses.remove();
	}

	/**
	 * Needs set to have run on this thread. A missing route gives 404 and a mismatched method
	 * gives 405, both with no body; a route whose method string is empty accepts any method,
	 * compared ignoring case.
	 */
	public static void doService(String requestMethod, String source)
			throws Throwable {

		HttpServletRequest request = getCurrentRequest();
		HttpServletResponse response = getCurrentResponse();
		Source urlSource = checkPath(source);
		if (urlSource == null) {
			response.setStatus(404);
			return;
		}
		if (!urlSource.getRequestMethods().equals("")
				&& !urlSource.getRequestMethods().equalsIgnoreCase(
						requestMethod)) {
			response.setStatus(405);
			return;
		}
		String[] paths = urlSource.getPaths();
		Method method = urlSource.getMethod();
		SmlResource smlResource = method.getAnnotation(SmlResource.class);
		// Only routes that came from an SmlResource annotation take their content type from
		// produces.
		String produces = urlSource.isFromSmlResource() ? smlResource.produces()
				: null;
		if (produces != null) {
			response.setContentType(produces);
		}
		Annotation[][] allParamAnnotations = method.getParameterAnnotations();
		Class[] clazzs = method.getParameterTypes();
		Object[] params = new Object[clazzs.length];
		// Each parameter is filled by the first branch whose check passes; isAssignableFrom asks
		// whether the declared type can hold the offered object, so an Object parameter receives
		// the servlet request.
		for (int i = 0; i < clazzs.length; i++) {
			Class<?> clazz = clazzs[i];
			Annotation[] paramAnnotations = allParamAnnotations[i];
			if (clazz.isAssignableFrom(HttpServletRequest.class)) {
				params[i] = request;
			} else if (clazz.isAssignableFrom(HttpServletResponse.class)) {
				params[i] = response;
			} else if (clazz.isAssignableFrom(Uploader.class)) {
				if (!request.getMethod().equalsIgnoreCase("POST")) {
					throw new Exception405("method["
							+ request.getMethod()
							+ "] not allow upload file failed!");
				}
				params[i] = WebTools.uploader(request);
			} else if (clazz.isAssignableFrom(OutputStream.class)) {
				params[i] = response.getOutputStream();
			} else if (clazz.isAssignableFrom(InputStream.class)) {
				params[i] = request.getInputStream();
			} else if (clazz.isAssignableFrom(Request.class)) {
				params[i] = new WebRequest(request);
			} else if (clazz.isAssignableFrom(Pages.class)) {
				params[i] = WebTools.buildPages(new WebRequest(request));
			} else if (clazz.isAssignableFrom(Paths.class)) {
				Paths p = new Paths();
				// paths[0] is matched against the source to capture values, and each later entry
				// such as "{ifId}" loses its braces and takes the capture at the same position, so
				// a capture abc gives ifId=abc.
				String[] args = RegexUtils.matchSubString(paths[0], source);
				for (int pathIndex = 1; pathIndex < paths.length; pathIndex++) {
					p.getPaths().put(
							paths[pathIndex].substring(1,
									paths[pathIndex].length() - 1),
							args[pathIndex - 1]);
				}
				params[i] = p;
			} else {
				Map<String, String> pathUrlParams = MapUtils.newHashMap();
				String[] args = RegexUtils.matchSubString(paths[0], source);
				for (int pathIndex = 1; pathIndex < paths.length; pathIndex++) {
					pathUrlParams.put(
							paths[pathIndex].substring(1,
									paths[pathIndex].length() - 1),
							args[pathIndex - 1]);
				}
				// When a parameter carries several of these annotations, each later one overwrites
				// the value set by an earlier one.
				for (Annotation at : paramAnnotations) {
					if (at.annotationType().isAssignableFrom(PathParam.class)) {
						String pathParamName = ((PathParam) at).value();
						params[i] = ClassUtil.convertValueToRequiredType(pathUrlParams.get(pathParamName), clazz);
					} else if (at.annotationType().isAssignableFrom(
							Param.class)) {
						// A missing, invalid or out-of-enum Param value stops dispatch with 400
						// and the message as body, and the bean method is not called.
						try {
							String pv = getParamer(((Param) at).value(),
									(Param) at);
							params[i] = ClassUtil.convertValueToRequiredType(pv,
									clazz);
						} catch (IllegalArgumentException e) {
							response.setStatus(400);
							LoggerHelper.getLogger().error(WebRouter.class, e.getMessage());
							WebTools.print(response, e.getMessage());
							return;
						}
					} else if (at.annotationType().isAssignableFrom(
							Params.class)) {
						Map<String, String> map = doParams(new WebRequest(
								request), (Params) at);
						if (clazz.isAssignableFrom(Map.class)) {
							params[i] = map;
						} else {
							params[i] = ClassUtil.mapToBean(map, clazz);
						}

					} else if (at.annotationType().isAssignableFrom(
							Body.class)) {
						// A Body parameter on GET answers 405. Text types get the raw body; other
						// types are parsed from JSON, and a null parse counts as a bad request.
						if (requestMethod.equals("GET")) {
							response.setStatus(405);
							return;
						} else {
							if (CharSequence.class.isAssignableFrom(clazz)) {
								params[i] = WebTools.getRequestBody(request);
							} else {
								try {
									params[i] = WebTools.fromJson(
											WebTools.getRequestBody(request),
											clazz);
									if (params[i] == null) {
										throw new Exception(
												"error body request");
									}
								} catch (Exception e) {
									e.printStackTrace();
									response.setStatus(400);
									WebTools.print(response,
											e.getMessage());
									return;
								}
							}
						}

					}
				}
				// A parameter with no annotations is bound to the whole request body in the same
				// way.
				if (paramAnnotations.length == 0) {
					if (CharSequence.class.isAssignableFrom(clazz)) {
						params[i] = WebTools.getRequestBody(request);
					} else {
						try {
							params[i] = WebTools.fromJson(
									WebTools.getRequestBody(request), clazz);
							if (params[i] == null) {
								throw new Exception("error body request");
							}
						} catch (Exception e) {
							e.printStackTrace();
							response.setStatus(400);
							WebTools.print(response, e.getMessage());
							return;
						}
					}
				}

			}
		}
		try {
			Object result = method.invoke(urlSource.getBean(), params);
			// The result is stored before the null check, so a null return is still recorded and
			// nothing more is written.
			ResponseContext.setResponseBody(result);
			if (result == null) {
				return;
			}
			if (result instanceof Downloader) {
				Downloader downloader = (Downloader) result;
				// A download needs a file name. Ordinary downloads get headers from
				// WebTools.exportPreDone using the name and the user-agent header, plus a length
				// only when it is positive; a ShowDownloader only sets its own content type.
				Assert.notNull(downloader.getName(), "filename not null");
				downloader.setOs(response.getOutputStream());
				if (!(result instanceof Downloader.ShowDownloader)) {
					WebTools.exportPreDone(downloader.getName(),
							getParamer(new String[] { "user-agent" }, null),
							response);
					if (downloader.getLength() > 0) {
						response.setContentLength(downloader.getLength());
					}
				} else {
					if (downloader.getProduces() != null) {
						response.setContentType(downloader.getProduces());
					}
				}
				downloader.execute();
				return;
			} else if (result instanceof Response) {
				Response res = (Response) result;
				for (Map.Entry<String, String> entry : res.getHeads().entrySet()) {
					response.setHeader(entry.getKey(), entry.getValue());
				}
				// A 4xx status prints an error result built from the exception message; another
				// non-200 status rethrows the data as an Exception when present; 200 prints the
				// data.
				if (String.valueOf(res.getStatus()).startsWith("4")) {
					response.setStatus(res.getStatus());
					WebTools.print(response,
							WebTools.buildErrResult(res.getExceptionMsg()));
					return;
				} else if (res.getStatus() != 200) {
					response.setStatus(res.getStatus());
					if (res.getData() != null) {
						((Exception) res.getData()).printStackTrace();
						throw ((Exception) res.getData());
					} else {
						return;
					}
				} else {
					WebTools.print(response, res.getData());
					return;
				}
			} else if (result instanceof String) {
				// "redirect:/home" sends a redirect to /home; other strings are printed.
				if (result.toString().startsWith("redirect:")) {
					response.sendRedirect(result.toString().replaceFirst(
							"redirect:", ""));
					return;
				}
			}
			WebTools.print(response, result);
			return;
		} catch (Exception404 e) {
			response.sendError(404, e.getMessage());
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			response.setStatus(400);
			WebTools.print(response, e.getMessage());
			return;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			response.setStatus(500);
			WebTools.print(response, e.getMessage());
			return;
		} catch (InvocationTargetException e) {
			Throwable te = e.getTargetException();
			if (te instanceof Exception404) {
				response.sendError(404, te.getMessage());
				return;
			} else {
				throw te;
			}
		} catch (UndeclaredThrowableException ue) {
			throw ue.getCause();
		} catch (Exception e) {
			throw e;
		}
	}

	
	/**
	 * 处理参数
	 * Reads the form or body parameters and applies the "source=target" mappings.
	 */
	private static Map<String, String> doParams(Request request, Params at)
			throws IOException {
		Map<String, String> result = null;
		// from = form uses request parameters; any other value parses the current request's body
		// into a map.
		if (at.from().equals("form")) {
			result = request.getParams();
		} else {
			result = WebTools.getRequestBodyMap(getCurrentRequest());
		}
		// A mapper "a,b=c" copies the value looked up for a and b into c when it is non-null; with
		// filter, a and b are then removed unless one equals c. Mappers without = are ignored.
		for (String mapper : at.mapper()) {
			String[] ms = mapper.split("=", 2);
			if (ms.length == 2) {
				String[] oriFields = ms[0].split(",");
				String val = MapUtils.getsString(result, oriFields);
				if (val != null) {
					result.put(ms[1], val);
				}
				if (at.filter()) {
					for (String oriField : oriFields) {
						if (!ms[1].equals(oriField)) {
							result.remove(oriField);
						}
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * 获取参数值
	 * Looks up the first non-empty value among the given names, falling back to the parameter's default.
	 */
	private static String getParamer(String[] names, Param param)
			throws IllegalArgumentException {
		String result = null;
		HttpServletRequest request = getCurrentRequest();
		// Names are tried in order and the first non-empty value wins.
		for (String name : names) {
			result = getParamer0(request, name);
			if (SmlTools.isNotEmpty(result)) {
				break;
			}
		}
		// The default applies only when no name gave a value. A default written as #{...} is
		// evaluated as an expression, and an evaluation error becomes IllegalArgumentException,
		// which doService answers with 400.
		if (SmlTools.isEmpty(result) && param != null) {
			result = param.defaultValue();
			if (result.startsWith("#{") && result.endsWith("}")) {
				try {
					result = (String) BeanHelper.evelV(result);
				} catch (ElException e) {
					throw new IllegalArgumentException(e.getMessage());
				}
			}
		}
		// must rejects an empty result. A non-empty enumStrs requires the result to be one of its
		// entries, so null fails that check too. A null param, as in the user-agent lookup, skips
		// the default and both checks.
		if (param != null && param.must() && SmlTools.isEmpty(result)) {
			throw new IllegalArgumentException(Arrays.asList(names)
					+ "  Not Null");
		}

		if (param != null && param.enumStrs().length > 0
				&& (result == null || !Arrays.asList(param.enumStrs()).contains(result))) {
			throw new IllegalArgumentException(Arrays.asList(names) + " value["
					+ result + "] not in "
					+ Arrays.asList(param.enumStrs()));
		}
		return result;
	}

	/**
	 * A query or form parameter wins over a header of the same name, and the path info is used
	 * only for _pathinfo_ when both are absent.
	 */
	private static String getParamer0(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		if (v == null) {
			v = request.getHeader(name);
		}
		if (v == null && name.equals("_pathinfo_")) {
			v = request.getPathInfo();
		}
		return v;
	}

}
