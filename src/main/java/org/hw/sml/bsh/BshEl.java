/*
 * Evaluates a BeanShell expression as a boolean condition, with each map entry bound as a variable
 * in a new interpreter per call.
 */
package org.hw.sml.bsh;

import bsh.Interpreter;

import java.util.Map;

import org.hw.sml.support.el.El;

public class BshEl implements El {
	@Override
	public boolean parser(String elp, Map<String, Object> varMap)throws Exception {
		Interpreter it = new Interpreter();
		for (Map.Entry<String, Object> entry : varMap.entrySet()) {
			it.set(entry.getKey(), entry.getValue());
		}
		return (Boolean)it.eval(elp);
	}

}
