/*
 * Looks up a Proxy for a tag by asking the SmlBshService bean for the bean named "uri:" plus the
 * tag. Any lookup or cast exception is logged and turns into a null result.
 */
package org.hw.sml.manager.service.factory;

import org.hw.sml.bsh.service.SmlBshService;
import org.hw.sml.manager.service.Proxy;
import org.hw.sml.manager.service.ProxyFactory;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.BeanHelper;

/**
 * 使用bsh作为控制器
 *
 */
public class UriProxyFactory implements ProxyFactory {

	public Proxy createProxy(String proxyTag) {
		try {
			return (Proxy) BeanHelper.getBean(SmlBshService.class).getBean("uri:" + proxyTag);
		} catch (Exception e) {
			LoggerHelper.getLogger().error(getClass(), "createProxy error[" + e.getMessage() + "]");
			return null;
		}
	}

}
