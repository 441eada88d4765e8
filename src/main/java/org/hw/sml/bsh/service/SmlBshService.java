package org.hw.sml.bsh.service;

import java.util.Map;

import org.hw.sml.bsh.Bshs;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.MapUtils;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * Objects made by BeanShell scripts: scripts maps an id to the script source (filled by prefix
 * binding); each object is made once, with every bean in scope.
 */
public class SmlBshService {
	private Map<String, String> scripts = MapUtils.newHashMap();
	private Map<String, Object> objects = MapUtils.newConcurrentHashMap();

	public SmlBshService() {
		Bshs.registerBsh(this);
	}

	/**
	 * the object the script of this id yields, or null for an unknown id
	 */
	public Object getBean(String id) {
		Object obj = objects.get(id);
		String script = scripts.get(id);
		// A cached object is returned at once, and an unknown id gives null. A script that yields
		// null is never cached, so it runs again on every call.
		if (obj != null || script == null) return obj;
		try {
			// Each script gets a new interpreter with every bean bound under its own name.
			Interpreter it = new Interpreter();
			for (Map.Entry<String, Object> entry : BeanHelper.getBeanMap().entrySet()) {
				it.set(entry.getKey(), entry.getValue());
			}
			obj = it.eval(script);
		} catch (EvalError e) {
			throw new IllegalArgumentException(id + ": " + e.getMessage(), e);
		}
		if (obj != null) objects.put(id, obj);
		return obj;
	}
}
