package org.hw.sml.support.aop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class MethodProxyFactory {
	/**
	 * a JDK proxy of the interface that hands every call to the handler
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> iface, InvocationHandler h) {
		// Uses the interface's class loader and implements only that interface, so iface must be
		// an interface.
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, h);
	}
}
