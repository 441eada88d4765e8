package org.hw.sml.support.el;

import java.util.EnumSet;
import java.util.Map;

import javax.script.ScriptException;

import org.hw.sml.core.resolver.JsEngine;

/**
 * Boolean expression evaluator that rewrites operator words and runs the result in a JavaScript
 * engine.
 */
public class JsEl implements El {

	public boolean parser(String elp, Map<String, Object> varMap) throws Exception {
		for(Map.Entry<String, Object> entry:varMap.entrySet()){
			// Plain text replacement: "@a" also matches the start of "@ab", so variable order can
			// change the result.
			elp = elp.replace("@"+entry.getKey(), String.valueOf(entry.getValue()));
		}
		return parser(elp);
	}

	public boolean parser(String elp) throws ScriptException {
		for(ElOprator elOp:EnumSet.allOf(ElOprator.class)){
			// Operator names are replaced only when they have a space on both sides.
			elp = elp.replace(new StringBuilder(" ").append(elOp.name).append(" ").toString(), elOp.op);
		}
		return JsEngine.evelBoolean(elp);
	}

}
