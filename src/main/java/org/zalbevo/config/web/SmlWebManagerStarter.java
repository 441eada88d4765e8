package org.zalbevo.config.web;

import org.hw.sml.bsh.service.SmlBshService;
import org.hw.sml.manager.SmlServlet;
import org.hw.sml.manager.service.ServiceBean;
import org.hw.sml.manager.service.SmlServletBean;
import org.hw.sml.servlet.ServletRegBean;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.tools.ClassUtil;

@Config(conditionOnExistsPkgs = "javax.servlet.http.HttpServletRequest", conditionOnMatchValMissingTrue = "sml.servlet.enabled")
public class SmlWebManagerStarter {
    @Inject("sml-servlet")
    private SmlServletBean smlServletBean;

    @Bean(value = "sml-servlet",prefix = "sml.servlet", initMethod = "init")
    public ServiceBean smlServletBean() {
        // The cast to ServiceBean must hold, since the field above injects this bean as
        // SmlServletBean.
        return (ServiceBean) ClassUtil.newInstance("org.hw.sml.manager.service.SmlServletBean");
    }

    @Bean(order = 1, prefix = "sml.servlet")
    public ServletRegBean smlServletRegBean() {
        SmlServlet smlServlet = new SmlServlet();
        // Uses the injected field rather than calling smlServletBean(), so the servlet targets the
        // registered bean, not a new one.
        smlServlet.setTargetBean(smlServletBean);
        ServletRegBean servletRegBean = new ServletRegBean("sml-servlet", smlServlet, "/sml/*");
        // A load-on-startup value of 1 makes the container create the servlet at startup rather
        // than on first request.
        servletRegBean.setLoadOnStartup(1);
        return servletRegBean;
    }

    /**
     * BeanShell objects by id (sml.bsh.scripts.&lt;id&gt;); the one of id "uri:" + path proxies that route.
     */
    @Bean(prefix = "sml.bsh", conditionalOnMissingBean = true)
    public SmlBshService smlBshService() {
        return new SmlBshService();
    }
}
