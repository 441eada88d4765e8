package org.hw.sml.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.core.resolver.Rst;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.jdbc.transaction.TransactionManager;
import org.hw.sml.report.model.Update;
import org.hw.sml.tools.MapUtils;

/**
 * JDBC templates by dbId (empty gives defJt) and row writes built from an Update: table and column
 * names must be identifiers, values are bound as parameters.
 */
public class DelegatedSqlMarkupAbstractTemplate {
	/**
	 * Allows '.' for schema.table and '$', nothing else, since names are pasted into the SQL text.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$.]*");
	private SqlMarkupAbstractTemplate sqlMarkupAbstractTemplate;

	public JdbcTemplate getJdbc(String dbId) {
		// A null or empty dbId falls back to defJt.
		return sqlMarkupAbstractTemplate.getJdbc(SmlTools.isEmpty(dbId) ? "defJt" : dbId);
	}

	public JdbcTemplate getDefJt() {
		return getJdbc("defJt");
	}

	public SmlContextUtils getSmlContextUtils() {
		return new SmlContextUtils(sqlMarkupAbstractTemplate);
	}

	private static String name(String name) {
		if (name == null || !NAME.matcher(name).matches()) throw new IllegalArgumentException("bad name [" + name + "]");
		return name;
	}

	private static List<String> keys(Update u) {
		// Without key columns this throws, so update, delete and adu never run without a where
		// clause.
		if (u.getCondition() == null || u.getCondition().isEmpty())
			throw new IllegalArgumentException("update of [" + u.getTableName() + "] has no condition");
		return u.getCondition();
	}

	/**
	 * " where k1=? and k2=?" with the values of the key columns appended to params
	 */
	private static String where(Update u, List<Object> params) {
		StringBuilder sb = new StringBuilder(" where ");
		for (String k : keys(u)) {
			// Length 7 means only " where " has been written, so the first key gets no " and ".
			// Keys [id, ver] give " where id=? and ver=?".
			sb.append(sb.length() == 7 ? "" : " and ").append(name(k)).append("=?");
			// A key missing from the data binds null, and "k=null" matches no row in SQL.
			params.add(u.getData().get(k));
		}
		return sb.toString();
	}

	public int add(Update u) {
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Entry<String, Object> e : u.getData().entrySet()) {
			// Columns and params follow the same iteration order of the data map, so each "?"
			// lines up with its column.
			cols.append(cols.length() == 0 ? "" : ",").append(name(e.getKey()));
			marks.append(marks.length() == 0 ? "?" : ",?");
			params.add(e.getValue());
		}
		String sql = "insert into " + name(u.getTableName()) + "(" + cols + ") values(" + marks + ")";
		return getJdbc(u.getDbId()).update(sql, params.toArray());
	}

	public int update(Update u) {
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		List<String> keys = keys(u);
		for (Entry<String, Object> e : u.getData().entrySet()) {
			// Key columns are left out of the set list; their values are used only in the where
			// clause.
			if (keys.contains(e.getKey())) continue;
			sets.append(sets.length() == 0 ? "" : ",").append(name(e.getKey())).append("=?");
			params.add(e.getValue());
		}
		// When the data holds only key columns, no SQL runs and 0 is returned.
		if (sets.length() == 0) return 0;
		// Set params are added before the where params, which matches the order of the "?" marks.
		String sql = "update " + name(u.getTableName()) + " set " + sets + where(u, params);
		return getJdbc(u.getDbId()).update(sql, params.toArray());
	}

	public int delete(Update u) {
		List<Object> params = new ArrayList<Object>();
		String sql = "delete from " + name(u.getTableName()) + where(u, params);
		return getJdbc(u.getDbId()).update(sql, params.toArray());
	}

	/**
	 * updates the row of the key when it exists, else inserts it
	 */
	public int adu(Update u) {
		List<Object> params = new ArrayList<Object>();
		String sql = "select count(1) from " + name(u.getTableName()) + where(u, params);
		Number count = getJdbc(u.getDbId()).queryForObject(sql, Long.class, params.toArray());
		// An existing row whose data holds only key columns returns 0.
		return count != null && count.longValue() > 0 ? update(u) : add(u);
	}

	/**
	 * each by its type (insert, update, delete, adu) in order, in one transaction per data source
	 */
	public int[] update(List<Update> us) {
		// Keyed by identity: dbIds that name the same DataSource object share one transaction.
		Map<DataSource, TransactionManager> tms = new IdentityHashMap<DataSource, TransactionManager>();
		// result[i] is the row count of us.get(i).
		int[] result = new int[us.size()];
		boolean ok = false;
		try {
			for (int i = 0; i < us.size(); i++) {
				Update u = us.get(i);
				DataSource ds = getJdbc(u.getDbId()).getDataSource();
				if (!tms.containsKey(ds)) {
					TransactionManager tm = new TransactionManager();
					tm.setDataSource(ds);
					// A transaction begins before the first statement on that data source.
					tm.begin();
					tms.put(ds, tm);
				}
				String type = String.valueOf(u.getType());
				if (type.equals("insert")) result[i] = add(u);
				else if (type.equals("update")) result[i] = update(u);
				else if (type.equals("delete")) result[i] = delete(u);
				else if (type.equals("adu")) result[i] = adu(u);
				else throw new IllegalArgumentException("unknown update type [" + type + "]");
			}
			// ok becomes true only after every item has succeeded; otherwise each transaction ends
			// with false.
			ok = true;
		} finally {
			for (TransactionManager tm : tms.values()) tm.end(ok);
		}
		return result;
	}

	public int update(String ifId, Map<String, String> params) {
		Rst rst = getSmlContextUtils().getSql(ifId, params);
		// Runs on the dbId of the template, which getSqlTemplate always sets to defJt.
		return getJdbc(sqlMarkupAbstractTemplate.getSqlTemplate(ifId).getDbid()).update(rst.getSqlString(), rst.arrayObjects());
	}

	/**
	 * the params with the count of changed rows under "result"
	 */
	public Map<String, Object> updateReturnMap(String ifId, Map<String, String> params) {
		Map<String, Object> result = MapUtils.newLinkedHashMap();
		// The count under "result" replaces any param with that name.
		result.putAll(params);
		result.put("result", update(ifId, params));
		return result;
	}

	public SqlMarkupAbstractTemplate getSqlMarkupAbstractTemplate() {
		return sqlMarkupAbstractTemplate;
	}

	public void setSqlMarkupAbstractTemplate(SqlMarkupAbstractTemplate sqlMarkupAbstractTemplate) {
		this.sqlMarkupAbstractTemplate = sqlMarkupAbstractTemplate;
	}
}
