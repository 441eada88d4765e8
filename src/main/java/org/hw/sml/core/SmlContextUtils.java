package org.hw.sml.core;

import java.util.Map;

import org.hw.sml.core.resolver.Rst;
import org.hw.sml.model.SMLParams;

/**
 * Resolves the SQL templates of a template by id.
 */
public class SmlContextUtils {
	private final SqlMarkupAbstractTemplate sqlMarkupAbstractTemplate;

	public SmlContextUtils(SqlMarkupAbstractTemplate sqlMarkupAbstractTemplate) {
		this.sqlMarkupAbstractTemplate = sqlMarkupAbstractTemplate;
	}

	/**
	 * the template ifId resolved with the params
	 */
	public Rst getSql(String ifId, Map<String, ?> params) {
		SMLParams smlParams = new SMLParams();
		// Null params give an empty parameter set.
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				smlParams.add(entry.getKey(), entry.getValue());
			}
		}
		// Called once, after every param has been added.
		smlParams.reinit();
		// An unknown ifId throws IllegalArgumentException from getSqlTemplate.
		return sqlMarkupAbstractTemplate.getSqlResolvers().resolverLinks(sqlMarkupAbstractTemplate.getSqlTemplate(ifId).getMainSql(), smlParams);
	}
}
