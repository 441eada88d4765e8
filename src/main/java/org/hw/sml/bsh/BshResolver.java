/*
 * Runs the query text as a BeanShell script that must yield an Rst.
 */
package org.hw.sml.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.Map;

import org.hw.sml.core.resolver.Rst;
import org.hw.sml.core.resolver.SqlResolver;
import org.hw.sml.core.resolver.exception.ResolverException;
import org.hw.sml.model.SMLParams;
import org.hw.sml.support.el.El;

public class BshResolver implements SqlResolver {

	@Override
	public Rst resolve(String dialect, String sql, SMLParams smlParams) {
		Interpreter it = new Interpreter();
		try {
			// The parameters are exposed both as smlParams and as one variable per map entry; Rst
			// is imported so the script can build its result.
			it.set("smlParams", smlParams);
			for (Map.Entry<String, Object> entry : smlParams.getMap().entrySet()) {
				it.set(entry.getKey(), entry.getValue());
			}
			it.eval("import org.hw.sml.core.resolver.Rst;");
			return (Rst) it.eval(sql);
		} catch (EvalError e) {
			e.printStackTrace();
			// A script error becomes a ResolverException carrying the BeanShell message.
			throw new ResolverException(e.getMessage());
		}
	}

	@Override
	public void setEl(El el) {
	}

}
