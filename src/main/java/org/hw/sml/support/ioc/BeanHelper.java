package org.hw.sml.support.ioc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.FrameworkConstant;
import org.hw.sml.bsh.BshElContext;
import org.hw.sml.config.factory.DefaultConfProvider;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.plugin.Plugin;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.aop.AbstractAspect;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.el.ElContext;
import org.hw.sml.support.el.ElException;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.ioc.annotation.Val;
import org.hw.sml.support.ioc.bean.ConfigBean;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Strings;
import org.hw.sml.tools.Urls;

/**
 * The container: scans the packages named by sml.ioc.scan for @Config and @Bean classes, makes,
 * binds, injects and inits their beans, and keeps them by name.
 */
public class BeanHelper {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");
	/**
	 * Synchronized, and getBeanMap copies it under its lock, so iterating a copy cannot race with
	 * puts.
	 */
	private static final Map<String, Object> beans = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private static final List<ConfigBean> configBeans = MapUtils.newArrayList();
	private static final List<Class<?>> beanDefineClasses = MapUtils.newArrayList();
	/**
	 * Read and written only inside the class-locked start and destroy.
	 */
	private static boolean started;

	/**
	 * Loads classpath sml.properties with the given file (may be null) laid over it, and the remote
	 * config smlConf names under both, then builds every bean; a second call does nothing.
	 */
	public static synchronized void start(String externalFile) {
		// Repeated calls return at once until destroy resets the flag.
		if (started) return;
		long startTime = System.currentTimeMillis();
		loadProperties(externalFile);
		// Set only after properties loaded. A failed load leaves it false, so start can be called
		// again.
		started = true;
		List<Class<?>> configs = MapUtils.newArrayList();
		// Without sml.ioc.scan, these default packages are scanned.
		for (Class<?> clazz : scan(SmlTools.isEmpty(getValue("sml.ioc.scan")) ? "org.zalbevo.config,org.hw.sml" : getValue("sml.ioc.scan"))) {
			if (clazz.isAnnotationPresent(Config.class)) {
				configs.add(clazz);
				continue;
			}
			Bean bean = clazz.getAnnotation(Bean.class);
			try {
				// Needs a no-arg constructor. A class that fails here is logged and left out.
				Object obj = clazz.getDeclaredConstructor().newInstance();
				bind(bean.prefix(), obj);
				// Registered before injection, so configs can find it by name or type.
				beans.put(beanName(clazz, bean), obj);
				beanDefineClasses.add(clazz);
			} catch (Throwable e) {
				error("bean class " + clazz.getName() + " failed", e);
			}
		}
		// before configs ahead of after configs, each by ascending order
		Collections.sort(configs, new Comparator<Class<?>>() {
			public int compare(Class<?> a, Class<?> b) {
				Config ca = a.getAnnotation(Config.class), cb = b.getAnnotation(Config.class);
				int c = ca.value().compareTo(cb.value());
				return c != 0 ? c : Integer.compare(ca.order(), cb.order());
			}
		});
		for (Class<?> clazz : configs) {
			if (clazz.getAnnotation(Config.class).value() == Config.Type.before) runConfig(clazz);
		}
		// bean classes get their dependencies from the before configs
		for (Class<?> clazz : beanDefineClasses) {
			Bean bean = clazz.getAnnotation(Bean.class);
			Object obj = beans.get(beanName(clazz, bean));
			try {
				// No reporting yet, since after configs may still supply these fields. The final
				// pass reports what stays missing.
				inject(obj, false);
				init(obj, bean.initMethod());
			} catch (Throwable e) {
				error("bean " + beanName(clazz, bean) + " failed", e);
			}
		}
		for (Class<?> clazz : configs) {
			if (clazz.getAnnotation(Config.class).value() == Config.Type.after) runConfig(clazz);
		}
		weave();
		// Final pass over the beans, now proxies where woven, reporting required fields still
		// unresolved.
		for (Object obj : getBeanMap().values()) inject(obj, true);
		// Config instances are not in the bean map, so they get their own pass.
		for (ConfigBean configBean : configBeans) inject(configBean.getBean(), true);
		LoggerHelper.getLogger().info(BeanHelper.class, "started " + beans.size() + " beans in " + (System.currentTimeMillis() - startTime) + " ms");
	}

	/**
	 * Destroys the Plugin beans in reverse order and forgets every bean, so start can run again.
	 */
	public static synchronized void destroy() {
		List<Object> list = MapUtils.newArrayList();
		list.addAll(getBeanMap().values());
		// Reverse registration order, so a plugin is destroyed before those registered earlier.
		Collections.reverse(list);
		for (Object obj : list) {
			if (!(obj instanceof Plugin)) continue;
			try {
				((Plugin) obj).destroy();
			} catch (Throwable e) {
				error("destroy " + obj.getClass().getName() + " failed", e);
			}
		}
		beans.clear();
		configBeans.clear();
		beanDefineClasses.clear();
		started = false;
	}

	/**
	 * the bean of this name, or null
	 */
	public static Object getBean(String name) {
		return beans.get(name);
	}

	/**
	 * the first bean of this type, else the first one a BeanTypeFactory bean makes, else null
	 */
	public static <T> T getBean(Class<T> type) {
		List<Object> found = beansOf(type);
		// With several beans of the type, the first registered wins.
		return found.isEmpty() ? fromFactories(type) : type.cast(found.get(0));
	}

	public static void registerBean(String name, Object bean) {
		// Replaces any bean of this name. Nothing is injected or inited.
		beans.put(name, bean);
	}

	/**
	 * a copy of the beans by name, in registration order
	 */
	public static Map<String, Object> getBeanMap() {
		synchronized (beans) {
			return new LinkedHashMap<String, Object>(beans);
		}
	}

	/**
	 * the property value, or null
	 */
	public static String getValue(String key) {
		return FrameworkConstant.otherProperties.getProperty(key);
	}

	/**
	 * null for an empty text; "${key}" gives the property; "#{expr}" or any other text is evaluated
	 * by BeanShell with every bean and property in scope.
	 */
	public static Object evelV(String elp) throws ElException {
		if (SmlTools.isEmpty(elp)) return null;
		// "${...}" text is only resolved as placeholders, never evaluated. An unknown key gives
		// null.
		if (elp.startsWith("${")) return placeholders(elp, false);
		// A "#{" without a closing "}" is evaluated as written, braces included.
		if (elp.startsWith("#{") && elp.endsWith("}")) elp = elp.substring(2, elp.length() - 1);
		ElContext context = new BshElContext();
		// Each call evaluates against fresh copies of the beans and properties.
		context.setBeanMap(getBeanMap());
		Map<String, String> properties = MapUtils.newLinkedHashMap();
		for (String key : FrameworkConstant.otherProperties.stringPropertyNames()) {
			properties.put(key, getValue(key));
		}
		context.setProperties(properties);
		return context.evelBeanType(elp).getV();
	}

	/**
	 * replaces every "${key}" with its property; unknown keys stay as they are
	 */
	public static String reBuildPathByContextPath(String path) {
		// Unknown keys are kept, so "/${a}/${b}" with only a=x gives "/x/${b}".
		return placeholders(path, true);
	}

	/**
	 * the active configs in the order they ran
	 */
	public static List<ConfigBean> getConfigBeans() {
		return configBeans;
	}

	/**
	 * the scanned classes carrying a class-level @Bean
	 */
	public static List<Class<?>> getBeanDefineClasses() {
		return beanDefineClasses;
	}

	private static void loadProperties(String externalFile) {
		Properties properties = FrameworkConstant.smlConfProperties;
		// Cleared first, so a restart keeps no keys from a previous load.
		properties.clear();
		try (InputStream is = loader().getResourceAsStream("sml.properties")) {
			if (is != null) properties.load(is);
			// Loaded over the classpath file, so the external file's keys win.
			if (externalFile != null) {
				try (InputStream fis = new FileInputStream(externalFile)) {
					properties.load(fis);
				}
			}
		} catch (IOException e) {
			// An unreadable file stops the start.
			throw new IllegalArgumentException("cannot read properties: " + e.getMessage(), e);
		}
		FrameworkConstant.otherProperties.clear();
		// local properties are in while the remote conf starts (it registers sml.server.port)
		FrameworkConstant.otherProperties.putAll(properties);
		String smlConf = properties.getProperty("smlConf");
		if (SmlTools.isNotEmpty(smlConf)) {
			// remote properties (ch://h:p/ctx/v1/?dataId=..) lie under the local ones; reflushable=true keeps them
			// live; the conf is the bean smlConf
			Urls urls = Urls.newUrls(smlConf);
			Properties params = new Properties();
			params.putAll(urls.getParams());
			// The smlConf URL's host and port become serverAddr for the provider.
			params.put("serverAddr", urls.getHost() + ":" + urls.getPort());
			params.put("smlConf", smlConf);
			try {
				Conf conf = new DefaultConfProvider().createConf(urls.getSchema(), params);
				FrameworkConstant.otherProperties.putAll(conf.getProperties());
				beans.put("smlConf", conf);
			} catch (Exception e) {
				// A failing remote config is logged, and start goes on with local properties only.
				error("remote config " + smlConf + " failed", e);
			}
		}
		// This second putAll restores local values over remote ones with the same key.
		FrameworkConstant.otherProperties.putAll(properties);
	}

	/**
	 * the top-level classes of the packages (directories and jars) that carry @Config or @Bean;
	 * classes that fail to load are skipped
	 */
	private static List<Class<?>> scan(String packages) {
		// A TreeSet drops names found under several roots and orders the scan by class name.
		Set<String> names = new TreeSet<String>();
		for (String pkg : packages.split(",")) {
			String path = pkg.trim().replace('.', '/');
			try {
				Enumeration<URL> urls = loader().getResources(path);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if ("file".equals(url.getProtocol())) {
						// toURI decodes escaped characters, such as spaces, in the path.
						listDir(new File(url.toURI()), pkg.trim(), names);
					} else if ("jar".equals(url.getProtocol())) {
						Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
						while (entries.hasMoreElements()) {
							String name = entries.nextElement().getName();
							// Subpackage entries match the prefix too, as in listDir.
							if (name.startsWith(path + "/") && name.endsWith(".class"))
								names.add(name.substring(0, name.length() - 6).replace('/', '.'));
						}
					}
				}
			} catch (Exception e) {
				error("scan " + pkg + " failed", e);
			}
		}
		List<Class<?>> result = MapUtils.newArrayList();
		for (String name : names) {
			// Nested and anonymous classes are skipped.
			if (name.contains("$")) continue;
			try {
				// Not initialised, so checking the annotations runs no static code.
				Class<?> clazz = Class.forName(name, false, loader());
				if (clazz.isAnnotationPresent(Config.class) || clazz.isAnnotationPresent(Bean.class)) result.add(clazz);
			} catch (Throwable e) {
				// a class whose dependencies are absent is no bean source
			}
		}
		return result;
	}

	private static void listDir(File dir, String pkg, Set<String> names) {
		File[] files = dir.listFiles();
		// listFiles gives null for a non-directory or on an I/O error.
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) listDir(file, pkg + "." + file.getName(), names);
			else if (file.getName().endsWith(".class")) names.add(pkg + "." + file.getName().substring(0, file.getName().length() - 6));
		}
	}

	/**
	 * checks the conditions, makes the config instance, then its beans by ascending order (ties by
	 * method name), re-injecting the instance before each
	 */
	private static void runConfig(Class<?> clazz) {
		Config config = clazz.getAnnotation(Config.class);
		try {
			if (!matches(config.conditionOnExistsPkgs(), config.conditionOnMatchVals(), config.conditionOnMatchValMissingTrue(), config.conditionalOnExistsVals()))
				return;
			Object obj = clazz.getDeclaredConstructor().newInstance();
			bind(config.prefix(), obj);
			List<Method> methods = MapUtils.newArrayList();
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.isAnnotationPresent(Bean.class)) methods.add(method);
			}
			Collections.sort(methods, new Comparator<Method>() {
				public int compare(Method a, Method b) {
					int c = Integer.compare(a.getAnnotation(Bean.class).order(), b.getAnnotation(Bean.class).order());
					return c != 0 ? c : a.getName().compareTo(b.getName());
				}
			});
			for (Method method : methods) {
				// Re-injected before each method, so a method sees the beans that earlier ones
				// registered.
				inject(obj, false);
				makeBean(obj, method);
			}
			inject(obj, false);
			// Listed only when the conditions held and nothing above threw.
			configBeans.add(new ConfigBean(config, clazz, obj));
		} catch (Throwable e) {
			error("config " + clazz.getName() + " failed", e);
		}
	}

	private static void makeBean(Object config, Method method) {
		Bean bean = method.getAnnotation(Bean.class);
		String name = SmlTools.isNotEmpty(bean.value()) ? bean.value() : method.getName();
		// Bean methods have no missing-means-true condition.
		if (!matches(bean.conditionOnExistsPkgs(), bean.conditionOnMatchVals(), new String[0], bean.conditionalOnExistsVals()))
			return;
		// Skipped when the name is taken or any bean of the return type exists.
		if (bean.conditionalOnMissingBean() && (beans.containsKey(name) || !beansOf(method.getReturnType()).isEmpty()))
			return;
		try {
			method.setAccessible(true);
			// Invoked with no arguments. A method that needs parameters fails here and is logged.
			Object obj = method.invoke(config);
			if (obj == null) return;
			bind(bean.prefix(), obj);
			inject(obj, false);
			init(obj, bean.initMethod());
			// Registered only after init succeeds, so a failed init leaves nothing under the name.
			beans.put(name, obj);
		} catch (Throwable e) {
			error("bean " + name + " failed", e);
		}
	}

	/**
	 * Replaces each bean with a method an aspect bean matches ("className.methodName") by a proxy of
	 * its interfaces that runs the aspects' hooks around the matched methods, and points the
	 * injected fields that hold the bean at the proxy.
	 */
	private static void weave() {
		final List<Object> aspects = beansOf(AbstractAspect.class);
		if (aspects.isEmpty()) return;
		// An identity map, so targets are keyed regardless of their equals.
		final Map<Object, Object> proxies = new IdentityHashMap<Object, Object>();
		for (Map.Entry<String, Object> entry : getBeanMap().entrySet()) {
			final Object target = entry.getValue();
			Set<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
			// Collects the interfaces declared by the class and each of its superclasses.
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) ifaces.addAll(Arrays.asList(c.getInterfaces()));
			// Aspects, classes without interfaces and beans no aspect matches stay unproxied.
			// Proxied beans are reachable only through their interfaces.
			if (target instanceof AbstractAspect || ifaces.isEmpty() || aspectsOf(aspects, target, target.getClass().getMethods()).isEmpty()) continue;
			Object proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), ifaces.toArray(new Class<?>[0]), new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] args) throws Throwable {
					// Matched per called method, so only hooks of aspects matching this method
					// run.
					List<AbstractAspect> hit = aspectsOf(aspects, target, m);
					// before hooks run in aspect registration order, while after and afterThrowing
					// run in reverse.
					for (AbstractAspect a : hit) a.before(target, m, args);
					Collections.reverse(hit);
					Object result;
					try {
						result = m.invoke(target, args);
					} catch (InvocationTargetException e) {
						for (AbstractAspect a : hit) a.afterThrowing(target, m, args, e.getCause());
						// The target's own exception is rethrown unwrapped, and the after hooks
						// are skipped.
						throw e.getCause();
					}
					for (AbstractAspect a : hit) a.after(target, m, args, result);
					return result;
				}
			});
			beans.put(entry.getKey(), proxy);
			proxies.put(target, proxy);
		}
		List<Object> holders = MapUtils.newArrayList();
		holders.addAll(getBeanMap().values());
		// The original targets also hold injected fields that point at other targets.
		holders.addAll(proxies.keySet());
		for (ConfigBean configBean : configBeans) holders.add(configBean.getBean());
		for (Object holder : holders) {
			for (Class<?> clazz = holder.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
				for (Field field : clazz.getDeclaredFields()) {
					if (!field.isAnnotationPresent(Inject.class)) continue;
					try {
						field.setAccessible(true);
						Object proxy = proxies.get(field.get(holder));
						// Only fields whose type accepts the proxy are switched. A field typed as
						// the concrete class keeps the target.
						if (proxy != null && field.getType().isInstance(proxy)) field.set(holder, proxy);
					} catch (Throwable e) {
						error("weave " + clazz.getSimpleName() + "." + field.getName() + " failed", e);
					}
				}
			}
		}
	}

	private static List<AbstractAspect> aspectsOf(List<Object> aspects, Object target, Method... methods) {
		List<AbstractAspect> hit = MapUtils.newArrayList();
		for (Object a : aspects) {
			for (Method m : methods) {
				// A target matches if any of its methods does. The break adds each aspect once.
				if (((AbstractAspect) a).isMatch(target.getClass().getName() + "." + m.getName())) {
					hit.add((AbstractAspect) a);
					break;
				}
			}
		}
		return hit;
	}

	private static boolean matches(String[] pkgs, String[] matchVals, String[] matchValMissingTrue, String[] existsVals) {
		for (String pkg : pkgs) {
			// Every listed condition must pass, and empty lists pass.
			if (!ClassUtil.hasClass(pkg)) return false;
		}
		for (String key : matchVals) {
			// The key must be "true" in any case. A missing key fails.
			if (!"true".equalsIgnoreCase(getValue(key))) return false;
		}
		for (String key : matchValMissingTrue) {
			// A missing key passes. Otherwise it must be "true".
			if (getValue(key) != null && !"true".equalsIgnoreCase(getValue(key))) return false;
		}
		for (String key : existsVals) {
			if (SmlTools.isEmpty(getValue(key))) return false;
		}
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void bind(String prefix, Object obj) {
		// An empty prefix binds no properties.
		if (SmlTools.isNotEmpty(prefix))
			ClassUtil.mapToBean(PropertiesHelper.getValuesWithoutPrefix(prefix, (Map) FrameworkConstant.otherProperties), obj);
	}

	private static void init(Object obj, String initMethod) throws Exception {
		// The init method is called with no arguments.
		if (SmlTools.isNotEmpty(initMethod)) ClassUtil.invokeMethod(obj, initMethod, null, null);
	}

	/**
	 * sets the @Inject and @Val fields that resolve now; with report, logs the required ones that
	 * do not
	 */
	private static void inject(Object obj, boolean report) {
		// Walks superclasses, so inherited fields are filled too.
		for (Class<?> clazz = obj.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			Field[] fields;
			try {
				fields = clazz.getDeclaredFields();
			} catch (Throwable e) {
				// A class whose fields cannot be read is skipped, and its superclasses are still
				// walked.
				continue;
			}
			for (Field field : fields) {
				Inject inject = field.getAnnotation(Inject.class);
				Val val = field.getAnnotation(Val.class);
				if (inject == null && val == null) continue;
				String what = inject == null ? val.value() : inject.value().isEmpty() ? field.getType().getName() : inject.value();
				try {
					Object v = inject != null ? injectValue(field, inject.value()) : valValue(field, val.value());
					// A null result leaves the field untouched, so a later pass can fill it.
					if (v != null) {
						field.setAccessible(true);
						field.set(obj, v);
					} else if (report && (inject != null ? inject.required() : val.required())) {
						LoggerHelper.getLogger().error(BeanHelper.class, what + " for " + clazz.getSimpleName() + "." + field.getName() + " not found");
					}
				} catch (Throwable e) {
					error("inject " + what + " into " + clazz.getSimpleName() + "." + field.getName() + " failed", e);
				}
			}
		}
	}

	private static Object injectValue(Field field, String value) {
		// "${key}" gives the property converted to the field type, not a bean.
		if (value.startsWith("${")) {
			String v = placeholders(value, false);
			return v == null ? null : ClassUtil.convertValueToRequiredType(v, field.getType());
		}
		// A named @Inject takes exactly that bean. A type mismatch fails in field.set and is
		// logged.
		if (!value.isEmpty()) return beans.get(value);
		// Unnamed injection first tries the bean named like the field if its type fits. Next it
		// takes the only bean of the type. With none or several, it falls back to the factories.
		Object bean = beans.get(field.getName());
		if (field.getType().isInstance(bean)) return bean;
		List<?> found = beansOf(field.getType());
		return found.size() == 1 ? found.get(0) : fromFactories(field.getType());
	}

	private static Object valValue(Field field, String value) throws ElException {
		Object v = value.startsWith("#{") ? evelV(value) : placeholders(value, false);
		// String results are converted to the field type, and other results are set as they are.
		return v instanceof String ? ClassUtil.convertValueToRequiredType((String) v, field.getType()) : v;
	}

	/**
	 * replaces every "${key}" with its property; an unknown key stays, or makes the result null
	 */
	private static String placeholders(String text, boolean keepUnknown) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = getValue(m.group(1));
			// Without keepUnknown, returns null at the first unknown key.
			if (v == null && !keepUnknown) return null;
			// quoteReplacement keeps "$" and "\" in values literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static List<Object> beansOf(Class<?> type) {
		List<Object> result = MapUtils.newArrayList();
		for (Object obj : getBeanMap().values()) {
			if (type.isInstance(obj)) result.add(obj);
		}
		return result;
	}

	private static <T> T fromFactories(Class<T> type) {
		for (Object obj : beansOf(BeanTypeFactory.class)) {
			T t = ((BeanTypeFactory) obj).getBean(type);
			if (t != null) return t;
		}
		return null;
	}

	private static String beanName(Class<?> clazz, Bean bean) {
		// By default the simple class name with its first letter lowered, so UserService becomes
		// userService.
		return SmlTools.isNotEmpty(bean.value()) ? bean.value() : new Strings(clazz.getSimpleName()).toLowerCaseFirst();
	}

	private static ClassLoader loader() {
		return Thread.currentThread().getContextClassLoader();
	}

	private static void error(String msg, Throwable e) {
		// Unwraps reflection's wrapper, so the log shows the exception that was thrown.
		if (e instanceof InvocationTargetException) e = e.getCause();
		LoggerHelper.getLogger().error(BeanHelper.class, msg + ": " + e);
	}
}
