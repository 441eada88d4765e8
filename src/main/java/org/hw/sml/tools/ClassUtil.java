package org.hw.sml.tools;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * reflection helpers: loading classes, making instances, finding and calling methods, filling beans from maps
 */
public class ClassUtil {
	/** splits a list value only before "scheme://", so commas inside a URL stay */
	private static final String LIST_SPLIT = ",(?=[A-Za-z][\\w+.-]*://)";

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's loader when the thread has no context loader.
		return cl == null ? ClassUtil.class.getClassLoader() : cl;
	}

	public static boolean hasClass(String name) {
		try {
			// Initialize false checks presence without running static initializers; any Throwable,
			// a linkage error included, counts as absent.
			Class.forName(name, false, loader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static Class<?> loadClass(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name, true, loader());
		} catch (ClassNotFoundException e) {
			// Retries with the loader that loaded ClassUtil.
			return Class.forName(name);
		}
	}

	/**
	 * a new instance through the public no-arg constructor; failures are unchecked
	 */
	public static Object newInstance(String className) {
		try {
			return loadClass(className).getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + className + ": " + e, e);
		}
	}

	public static <T> T newInstance(String className, Class<T> type) {
		// type.cast throws ClassCastException when the instance is not a type.
		return type.cast(newInstance(className));
	}

	public static Object newInstance(Class<?> c, Class<?>[] paramTypes, Object[] args) throws Exception {
		return c.getConstructor(paramTypes).newInstance(args);
	}

	/**
	 * a new instance of type (no-arg constructor) filled from the map
	 */
	public static <T> T mapToBean(Map<?, ?> m, Class<T> type) {
		T bean;
		try {
			// Any declared no-arg constructor; failing to make the instance is an
			// IllegalArgumentException.
			bean = type.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + type.getName() + ": " + e, e);
		}
		mapToBean(m, bean, false);
		return bean;
	}

	public static void mapToBean(Map<?, ?> m, Object bean) {
		mapToBean(m, bean, false);
	}

	/**
	 * Sets the bean's properties from the map; names match whatever their case. methodInject
	 * tries the setter before the field, otherwise the field (in any superclass) comes first.
	 * Text values are converted to the property type; unknown keys are ignored. A Map field f
	 * takes the keys "f.rest" as entries "rest"; a List field f takes the values of the keys
	 * "f.x" and "f[i]" in key order, after the value of "f" split before each "scheme://". A
	 * collection field with no such key is left as it is.
	 */
	public static void mapToBean(Map<?, ?> m, Object bean, boolean methodInject) {
		Map<String, Object> values = new LinkedCaseInsensitiveMap<Object>();
		for (Map.Entry<?, ?> e : m.entrySet()) {
			// String.valueOf turns a null key into "null".
			values.put(String.valueOf(e.getKey()), e.getValue());
		}
		Map<String, Field> fields = new LinkedCaseInsensitiveMap<Field>();
		// Walks up to, not into, Object; a subclass field wins over a superclass field of the same
		// name.
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Static and final fields are never set.
				if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !fields.containsKey(f.getName())) {
					fields.put(f.getName(), f);
				}
			}
		}
		Map<String, Method> setters = new LinkedCaseInsensitiveMap<Method>();
		for (Method s : bean.getClass().getMethods()) {
			// Only public setters, inherited ones included, with one parameter; "set" alone is not
			// a setter.
			if (s.getName().length() > 3 && s.getName().startsWith("set") && s.getParameterTypes().length == 1
					&& !Modifier.isStatic(s.getModifiers())) {
				// of overloaded setters, the one taking a String is preferred
				String name = s.getName().substring(3);
				if (!setters.containsKey(name) || s.getParameterTypes()[0] == String.class) setters.put(name, s);
			}
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Field f = fields.get(e.getKey());
			Method s = setters.get(e.getKey());
			// Keys without field or setter are ignored; Map and List fields are filled only by the
			// loop below, never by a plain key.
			if (f == null && s == null || f != null && (isMap(f.getType()) || isList(f.getType()))) continue;
			// The setter is used when methodInject asks for it or no field exists; otherwise the
			// field is set directly, bypassing the setter.
			boolean bySetter = s != null && (methodInject || f == null);
			Class<?> type = bySetter ? s.getParameterTypes()[0] : f.getType();
			Object v = e.getValue();
			// A null value leaves a primitive at its current value instead of failing.
			if (v == null && type.isPrimitive()) continue;
			// Values already of the target type pass unchanged, and wrap lets an Integer count as
			// int; a Long 8080 for an int field goes through "8080" to 8080.
			if (v != null && !wrap(type).isInstance(v)) v = convertValueToRequiredType(String.valueOf(v), type);
			set(bean, bySetter ? (AccessibleObject) s : f, v);
		}
		for (Field f : fields.values()) {
			if (isMap(f.getType())) {
				// Field "props" with keys "props.a" and "PROPS.b" gets entries "a" and "b"; entry
				// keys keep their own case.
				Map<String, Object> entries = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, Object> e : values.entrySet()) {
					if (hasPrefix(e.getKey(), f.getName(), '.')) {
						entries.put(e.getKey().substring(f.getName().length() + 1), e.getValue());
					}
				}
				if (!entries.isEmpty()) set(bean, f, entries);
			} else if (isList(f.getType())) {
				List<Object> items = new ArrayList<Object>();
				Object whole = values.get(f.getName());
				if (whole != null) {
					for (String item : String.valueOf(whole).split(LIST_SPLIT)) {
						if (!item.trim().isEmpty()) items.add(item.trim());
					}
				}
				// Keys sort as strings: "f[10]" comes before "f[2]", and "f.x" before "f[0]" since
				// '.' sorts below '['.
				Map<String, Object> sorted = new TreeMap<String, Object>();
				for (Map.Entry<String, Object> e : values.entrySet()) {
					if (hasPrefix(e.getKey(), f.getName(), '.') || hasPrefix(e.getKey(), f.getName(), '[')) {
						sorted.put(e.getKey(), e.getValue());
					}
				}
				// Keyed items are not converted or trimmed; they go into the list as the map holds
				// them.
				items.addAll(sorted.values());
				if (whole != null || !sorted.isEmpty()) set(bean, f, items);
			}
		}
	}

	private static boolean isMap(Class<?> type) {
		// Only types a LinkedHashMap can be assigned to, such as Map; a TreeMap field counts as a
		// plain property. isList works the same with ArrayList.
		return Map.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashMap.class);
	}

	private static boolean isList(Class<?> type) {
		return List.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class);
	}

	/** key starts with name (any case) followed by sep */
	private static boolean hasPrefix(String key, String name, char sep) {
		// At least one character must follow the separator, so a key "f." alone does not count.
		return key.length() > name.length() + 1 && key.charAt(name.length()) == sep && key.regionMatches(true, 0, name, 0, name.length());
	}

	private static void set(Object bean, AccessibleObject member, Object value) {
		try {
			// setAccessible lets private fields, and setters of non-public classes, be set.
			member.setAccessible(true);
			if (member instanceof Method) ((Method) member).invoke(bean, value);
			else ((Field) member).set(bean, value);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot set " + member + ": " + e, e);
		}
	}

	public static Class<?> wrap(Class<?> t) {
		if (!t.isPrimitive()) return t;
		if (t == int.class) return Integer.class;
		if (t == long.class) return Long.class;
		if (t == boolean.class) return Boolean.class;
		if (t == double.class) return Double.class;
		if (t == float.class) return Float.class;
		if (t == short.class) return Short.class;
		if (t == byte.class) return Byte.class;
		if (t == char.class) return Character.class;
		// void is the one primitive left.
		return Void.class;
	}

	/**
	 * The text as a value of type: strings, primitives and their wrappers, BigDecimal,
	 * BigInteger, Date (a known date shape or millis) and enums. Null or "" gives null for a
	 * reference type; bad text, or no text for a primitive, throws IllegalArgumentException.
	 */
	public static Object convertValueToRequiredType(String v, Class<?> type) {
		// Covers String, CharSequence and Object targets, which take the text untrimmed, null
		// included.
		if (type.isAssignableFrom(String.class)) return v;
		if (v == null || v.trim().isEmpty()) {
			if (type.isPrimitive()) throw new IllegalArgumentException("no value for " + type.getName());
			return null;
		}
		String s = v.trim();
		Class<?> t = wrap(type);
		// A parse failure throws NumberFormatException, itself an IllegalArgumentException; "1.0"
		// for an int fails too.
		if (t == Integer.class) return Integer.valueOf(s);
		if (t == Long.class) return Long.valueOf(s);
		if (t == Double.class) return Double.valueOf(s);
		if (t == Float.class) return Float.valueOf(s);
		if (t == Short.class) return Short.valueOf(s);
		if (t == Byte.class) return Byte.valueOf(s);
		// Only "true" or "false" in any case; "yes" or "1" falls through to the final exception.
		if (t == Boolean.class && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.valueOf(s);
		// Needs exactly one character of the untrimmed text, so " a" fails.
		if (t == Character.class && v.length() == 1) return Character.valueOf(v.charAt(0));
		if (t == BigDecimal.class) return new BigDecimal(s);
		if (t == BigInteger.class) return new BigInteger(s);
		if (t == Date.class) {
			Date date = DateTools.parse(s);
			// Text DateTools.parse cannot read is taken as epoch milliseconds.
			return date != null ? date : new Date(Long.parseLong(s));
		}
		if (t.isEnum()) return enumValue(t, s);
		throw new IllegalArgumentException("cannot convert [" + v + "] to " + type.getName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class t, String name) {
		// Needs the exact constant name, case included.
		return Enum.valueOf(t, name);
	}

	/**
	 * the first method of that name, any parameters and visibility, in the class or a superclass; null when none
	 */
	public static Method getMethod(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			// getDeclaredMethods has no fixed order, so among overloads any one may come back.
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) return m;
			}
		}
		return null;
	}

	/**
	 * the method with exactly these parameter types, public or declared in the class or a superclass; null when none
	 */
	public static Method getMethod(Class<?> c, String name, Class<?>... types) {
		try {
			// Public methods, inherited ones included, come first; then declared ones of any
			// visibility up the superclass chain.
			return c.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			for (; c != null; c = c.getSuperclass()) {
				try {
					return c.getDeclaredMethod(name, types);
				} catch (NoSuchMethodException ignore) {
				}
			}
			return null;
		}
	}

	public static Method[] getMethods(Class<?> c) {
		return c.getMethods();
	}

	/**
	 * Calls the named method (no-arg when types is null) of the bean; an exception the method
	 * throws is rethrown as it is.
	 */
	public static Object invokeMethod(Object bean, String name, Class<?>[] types, Object[] args) throws Exception {
		// With types null, args may be null too for the no-arg call.
		Method method = getMethod(bean.getClass(), name, types == null ? new Class<?>[0] : types);
		if (method == null) throw new NoSuchMethodException(bean.getClass().getName() + "." + name);
		method.setAccessible(true);
		try {
			return method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			// Unwraps the method's own exception; an Error it threw stays wrapped in
			// InvocationTargetException.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * X for List&lt;X&gt; (its raw class when X is itself generic), else Object
	 */
	public static Class<?> getMethodGenericReturnType(Type type) {
		if (type instanceof ParameterizedType) {
			// Only the first type argument is read, so Map<K, V> gives K.
			Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (arg instanceof ParameterizedType) arg = ((ParameterizedType) arg).getRawType();
			// A type variable or wildcard, as in List<T> or List<?>, gives Object.
			if (arg instanceof Class) return (Class<?>) arg;
		}
		return Object.class;
	}

	public static boolean isString(Class<?> c) {
		return CharSequence.class.isAssignableFrom(c);
	}

	public static boolean isDate(Class<?> c) {
		return Date.class.isAssignableFrom(c);
	}
}
