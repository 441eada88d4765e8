/*
 * Evaluates a boolean expression as JavaScript after putting variable values in place of
 * @-prefixed names and turning spaced operator words into operator symbols.
 */
package org.hw.sml.support.el;

import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.hw.sml.core.resolver.JsEngine;

public class JsEl implements El {

	public boolean parser(String elp, Map<String, Object> varMap) throws Exception {
		for(Map.Entry<String, Object> entry:varMap.entrySet()){
			// "@a" is replaced only where no word character follows, so it leaves "@ab" alone.
			elp = elp.replaceAll("@"+Pattern.quote(entry.getKey())+"(?!\\w)", Matcher.quoteReplacement(String.valueOf(entry.getValue())));
		}
		return parser(elp);
	}

	public boolean parser(String elp) throws ScriptException {
		for(ElOprator elOp:EnumSet.allOf(ElOprator.class)){
			// A name is replaced only with one space on each side, so it stays unchanged inside a
			// word or at either end of the text.
			elp = elp.replace(new StringBuilder(" ").append(elOp.name).append(" ").toString(), elOp.op);
		}
		return JsEngine.evelBoolean(elp);
	}

}
