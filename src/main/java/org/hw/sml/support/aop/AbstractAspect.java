package org.hw.sml.support.aop;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Base of aspects; packageMatchs lists the "className.methodName" patterns an aspect applies to.
 * The container calls the hooks around every matched method of a bean it proxies.
 */
public abstract class AbstractAspect {
	private String packageMatchs;

	public String getPackageMatchs() {
		return packageMatchs;
	}

	public void setPackageMatchs(String packageMatchs) {
		this.packageMatchs = packageMatchs;
	}

	/**
	 * true when a comma-separated pattern is a prefix of "className.methodName" ("*" matches any
	 * text)
	 */
	public boolean isMatch(String classMethodName) {
		// With no patterns set, the aspect matches nothing.
		if (packageMatchs == null) return false;
		for (String p : packageMatchs.split(",")) {
			if (p.trim().isEmpty()) continue;
			// Quoting keeps dots literal. Each "*" ends the quote, adds ".*" and reopens it, so
			// "org.hw.*Dao.find*" matches "org.hw.UserDao.findAll".
			String regex = Pattern.quote(p.trim()).replace("*", "\\E.*\\Q");
			// lookingAt anchors only at the start, so a pattern acts as a prefix.
			if (Pattern.compile(regex).matcher(classMethodName).lookingAt()) return true;
		}
		return false;
	}

	/**
	 * The hooks do nothing unless overridden.
	 */
	public void before(Object target, Method method, Object[] args) {
	}

	public void after(Object target, Method method, Object[] args, Object result) {
	}

	public void afterThrowing(Object target, Method method, Object[] args, Throwable e) {
	}
}
