package org.hw.sml.core.resolver;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.model.SMLParams;

/**
 * Resolves SQL templates: each "#{name}" becomes "?" bound to the value of name (a collection or
 * array becomes "?,?,..." with one value each; an unknown name binds null).
 */
public class SqlResolvers {
	/**
	 * A name may contain dots, e.g. #{user.id}; the whole name is looked up as a single key.
	 */
	private static final Pattern PARAM = Pattern.compile("#\\{([A-Za-z_][A-Za-z0-9_.]*)\\}");

	public Rst resolverLinks(String sql, SMLParams params) {
		List<Object> values = new ArrayList<Object>();
		Matcher m = PARAM.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = params == null ? null : params.getMap().get(m.group(1));
			List<Object> items = new ArrayList<Object>();
			if (v instanceof Collection) {
				items.addAll((Collection<?>) v);
			} else if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
				for (int i = 0; i < Array.getLength(v); i++) items.add(Array.get(v, i));
			} else {
				items.add(v);
			}
			// An empty collection still gives one "?" bound to null, so "in (?)" stays valid SQL.
			if (items.isEmpty()) items.add(null);
			StringBuilder marks = new StringBuilder();
			for (Object item : items) {
				marks.append(marks.length() == 0 ? "?" : ",?");
				values.add(item);
			}
			// The replacement holds only '?' and ',', so it needs no escaping of '$' or '\'.
			m.appendReplacement(sb, marks.toString());
		}
		m.appendTail(sb);
		return new Rst(sb.toString(), values);
	}
}
