package org.hw.sml.route;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.MapUtils;

/**
 * Routes a path to the bean method that serves it. Every bean whose class carries @SmlResource
 * gives one route a public @SmlResource method: "/" + class value + "/" + method value. The table
 * is built when first needed and again whenever the beans changed, so beans made later are routed.
 */
public abstract class Router {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^/{}]+\\}");
	/**
	 * These are the beans the current tables came from, kept in bean map order and compared by
	 * identity.
	 */
	private static List<Object> routedBeans;
	private static Map<String, Source> exacts;
	private static List<Source> patterns;

	/**
	 * the route of the path, exact routes before placeholder ones; null when none
	 */
	protected static Source checkPath(String source) {
		if (source == null) {
			return null;
		}
		Map<String, Source> exactRoutes;
		List<Source> patternRoutes;
		// The lock covers only the check and rebuild. Matching then uses the tables read here,
		// which build never changes once assigned.
		synchronized (Router.class) {
			// Copied so that the stored routedBeans does not follow later changes to the bean map.
			List<Object> beans = new ArrayList<Object>(BeanHelper.getBeanMap().values());
			if (!sameBeans(beans)) {
				build(beans);
			}
			exactRoutes = exacts;
			patternRoutes = patterns;
		}
		// Exact lookup needs the normalized path; the patterns allow extra slashes themselves.
		Source exact = exactRoutes.get(normalize(source));
		if (exact != null) {
			return exact;
		}
		// Patterns are tried in build order, so when two match, the one built first wins.
		for (Source s : patternRoutes) {
			if (s.pattern.matcher(source).matches()) {
				return s;
			}
		}
		return null;
	}

	private static boolean sameBeans(List<Object> beans) {
		if (routedBeans == null || routedBeans.size() != beans.size()) {
			return false;
		}
		Iterator<Object> it = routedBeans.iterator();
		for (Object bean : beans) {
			// Identity, not equals. A replaced bean or a change in order also triggers a rebuild.
			if (it.next() != bean) {
				return false;
			}
		}
		return true;
	}

	private static void build(List<Object> beans) {
		Map<String, Source> exactRoutes = MapUtils.newLinkedHashMap();
		List<Source> patternRoutes = MapUtils.newArrayList();
		for (Object bean : beans) {
			if (bean == null) {
				continue;
			}
			SmlResource classResource = null;
			// The class annotation may sit on a superclass; the nearest one wins.
			for (Class<?> c = bean.getClass(); c != null && classResource == null; c = c.getSuperclass()) {
				classResource = c.getAnnotation(SmlResource.class);
			}
			if (classResource == null) {
				continue;
			}
			// getMethods gives public methods, inherited ones too, in no fixed order.
			for (Method method : bean.getClass().getMethods()) {
				SmlResource methodResource = method.getAnnotation(SmlResource.class);
				if (methodResource == null) {
					continue;
				}
				String path = normalize("/" + classResource.value() + "/" + methodResource.value());
				Source s = new Source(bean, method, methodResource.method(), path);
				// A length of 1 means no placeholder. In the exact map, a later route with the
				// same path replaces the earlier one.
				if (s.getPaths().length == 1) {
					exactRoutes.put(path, s);
				} else {
					patternRoutes.add(s);
				}
				LoggerHelper.getLogger().debug(Router.class, "route [" + path + "] -> " + bean.getClass().getName() + "." + method.getName());
			}
		}
		// The tables are filled aside and assigned at the end.
		exacts = exactRoutes;
		patterns = patternRoutes;
		routedBeans = beans;
	}

	/**
	 * one leading "/", runs of "/" collapsed, no trailing "/"
	 */
	private static String normalize(String path) {
		// For example, "a//b/" gives "/a/b", and "" gives "/".
		String p = ("/" + path).replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	public static class Source {
		private Object bean;
		private Method method;
		private String requestMethods;
		private String[] paths;
		private Pattern pattern;

		Source(Object bean, Method method, String requestMethods, String path) {
			this.bean = bean;
			this.method = method;
			this.requestMethods = requestMethods == null ? "" : requestMethods;
			List<String> ps = MapUtils.newArrayList();
			StringBuilder regex = new StringBuilder("^/*");
			String[] segments = path.substring(1).split("/");
			for (int i = 0; i < segments.length; i++) {
				if (i > 0) {
					regex.append("/+");
				}
				Matcher m = PLACEHOLDER.matcher(segments[i]);
				int last = 0;
				while (m.find()) {
					// Literal text is quoted, so "." and other regex characters match only
					// themselves.
					regex.append(Pattern.quote(segments[i].substring(last, m.start()))).append("([^/]+)");
					ps.add(m.group());
					last = m.end();
				}
				if (last < segments[i].length()) {
					regex.append(Pattern.quote(segments[i].substring(last)));
				}
			}
			regex.append("/*$");
			// The regex goes first, so a path without placeholders has length 1.
			ps.add(0, regex.toString());
			this.paths = ps.toArray(new String[0]);
			this.pattern = Pattern.compile(paths[0]);
		}

		/**
		 * the HTTP method the route takes, "" for any
		 */
		public String getRequestMethods() {
			return requestMethods;
		}

		/**
		 * [0] the pattern of the path with a group a placeholder, then the "{name}" placeholders in order
		 */
		public String[] getPaths() {
			return paths;
		}

		public Method getMethod() {
			return method;
		}

		public boolean isFromSmlResource() {
			return true;
		}

		public Object getBean() {
			return bean;
		}
	}
}
