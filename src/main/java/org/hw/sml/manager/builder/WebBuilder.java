/*
 * Resolves reback values from the named parameter of the request bound to the current thread, or
 * the default when unbound or absent.
 */
package org.hw.sml.manager.builder;

import javax.servlet.http.HttpServletRequest;

import org.hw.sml.manager.context.WebRouter;

public class WebBuilder extends org.hw.sml.builder.WebBuilder{

	@Override
	protected String getReback(String name, String defaultV){
		HttpServletRequest request = WebRouter.getCurrentRequest();
		return request!=null && request.getParameter(name)!=null?request.getParameter(name):defaultV;
	}
}
