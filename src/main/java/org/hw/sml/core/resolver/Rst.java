package org.hw.sml.core.resolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hw.sml.tools.DateTools;

/**
 * A resolved statement: SQL with "?" and the values bound to them in order.
 */
public class Rst {
	private String sqlString;
	private List<Object> paramObjects;

	public Rst(String sqlString) {
		this(sqlString, new ArrayList<Object>());
	}

	public Rst(String sqlString, List<Object> paramObjects) {
		this.sqlString = sqlString;
		// A null list becomes an empty one, so arrayObjects never meets null.
		this.paramObjects = paramObjects == null ? new ArrayList<Object>() : paramObjects;
	}

	public String getSqlString() {
		return sqlString;
	}

	public List<Object> getParamObjects() {
		return paramObjects;
	}

	public Object[] arrayObjects() {
		return paramObjects.toArray();
	}

	/**
	 * the SQL with each "?" replaced by its value as a literal, for display
	 */
	public String getPrettySqlString() {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (char c : sqlString.toCharArray()) {
			// A "?" with no value left stays as it is.
			if (c == '?' && n < paramObjects.size()) {
				Object v = paramObjects.get(n++);
				if (v == null) sb.append("null");
				else if (v instanceof Number || v instanceof Boolean) sb.append(v);
				else sb.append('\'').append((v instanceof Date ? DateTools.getFormatTime((Date) v, "yyyy-MM-dd HH:mm:ss") : String.valueOf(v)).replace("'", "''")).append('\'');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
