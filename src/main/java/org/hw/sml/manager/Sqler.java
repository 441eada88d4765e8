/*
 * Returns the SQL text for a query interface instead of running it. The path id and the request
 * become a parameter map, an optional pre-hook may change it, and the pretty-printed SQL comes
 * back as a string or a one-element list.
 */
package org.hw.sml.manager;

import java.util.Arrays;
import java.util.Map;

import org.hw.sml.manager.model.Request;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.WebTools;

@Bean
@SmlResource("sql")
public class Sqler extends Operator {

	/**
	 * Builds the SQL for the requested interface; returns it as a single-element list when "wrapper" is set.
	 */
	@SmlResource("{ifId}")
	public Object sql(@PathParam("ifId") String queryStatus, Request request) {
		try {
			Map<String, String> params = buildQueryParams(queryStatus, request);
			if (doBefore != null) {
				doBefore.doBefore(params);
			}
			// The interface id is read from the parameter map after the hook runs, so a hook that
			// sets ifId decides which SQL is built.
			String sql = delegatedSqlMarkupAbstractTemplate.getSmlContextUtils()
					.getSql(params.get("ifId"), params).getPrettySqlString();
			boolean wrapper = MapUtils.getBoolean(params, "wrapper", false);
			// wrapper defaults to false when absent.
			return wrapper ? Arrays.asList(sql) : sql;
		} catch (Exception e) {
			return WebTools.doException(e, exceptionHandler);
		}
	}
}
