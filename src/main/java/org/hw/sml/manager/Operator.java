package org.hw.sml.manager;

import java.util.Map;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.manager.handler.DoAfter;
import org.hw.sml.manager.handler.DoBefore;
import org.hw.sml.manager.handler.ExceptionHandler;
import org.hw.sml.manager.model.Request;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.tools.WebTools;

/**
 * Base of the template-backed endpoints: the template and the optional hooks come from the
 * container (beans doBefore, doAfter, exceptionHandler).
 */
public abstract class Operator {

	@Inject
	protected DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;
	/**
	 * These hooks stay null when the container has no such bean.
	 */
	@Inject(required = false)
	protected DoBefore doBefore;
	@Inject(required = false)
	protected DoAfter doAfter;
	@Inject(required = false)
	protected ExceptionHandler exceptionHandler;

	/**
	 * The request parameters and JSON body, with "ifId" set to queryStatus.
	 */
	protected Map<String, String> buildQueryParams(String queryStatus, Request request) throws Exception {
		return WebTools.buildQueryParams(queryStatus, request);
	}
}
