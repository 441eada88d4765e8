package org.hw.sml.core.resolver;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * One shared JavaScript engine.
 */
public class JsEngine {
	private static ScriptEngine engine;

	/**
	 * runs the script; a Boolean result is returned as it is, null is false, any other result is
	 * read as text
	 */
	public static synchronized boolean evelBoolean(String script) throws ScriptException {
		// Created on first call and shared afterwards; synchronized because every caller uses the
		// one engine.
		if (engine == null) {
			engine = new ScriptEngineManager().getEngineByName("javascript");
			if (engine == null) throw new ScriptException("no javascript engine");
		}
		Object r = engine.eval(script);
		if (r instanceof Boolean) return (Boolean) r;
		// The text "true" gives true; 1 or "yes" gives false.
		return r != null && Boolean.parseBoolean(String.valueOf(r));
	}
}
