package org.hw.sml.manager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hw.sml.manager.service.SmlServletBean;
import org.hw.sml.support.ioc.BeanHelper;

/**
 * Hands every request to the SmlServletBean. Declared in a web.xml, its init starts the program
 * from classpath sml.properties and takes the bean sml-servlet.
 */
public class SmlServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * transient: the bean is looked up again in init, not serialized.
	 */
	private transient SmlServletBean targetBean;

	@Override
	public void init() throws ServletException {
		// Must run before the bean lookup, which needs the started container.
		BeanHelper.start(null);
		targetBean = (SmlServletBean) BeanHelper.getBean("sml-servlet");
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			targetBean.service(request, response);
		} catch (IOException | ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}

	public SmlServletBean getTargetBean() {
		return targetBean;
	}

	public void setTargetBean(SmlServletBean targetBean) {
		this.targetBean = targetBean;
	}
}
