package org.hw.sml.manager.service;

/**
 * The proxy of a route (its path info), or null.
 */
public interface ProxyFactory {
	/**
	 * null sends the request straight to the WebRouter.
	 */
	Proxy createProxy(String proxyTag);
}
