package org.hw.sml.manager.support.db.query;

import java.util.List;
import java.util.Map;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.DbInfoFactory;
import org.hw.sml.manager.support.db.IDbInfo;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;
import org.hw.sml.model.DbType;
import org.hw.sml.model.Result;
import org.hw.sml.report.model.PiTableDetail;
import org.hw.sml.report.model.Queryer;
import org.hw.sml.support.cache.CacheManager;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;
import org.hw.sml.tools.Strings;

/**
 * Queries a table without written SQL: ifId is "dbId.tableName", the Queryer carries the
 * conditions. Every name from a request is checked against the table's columns; values are
 * bound as parameters. Column lists are cached under rcs:meta:, results for a minute under
 * rcs:q:.
 */
@Bean("noSqlRcsService")
public class NoSqlRcsService {

	/**
	 * Expiry passed for query results. Column lists are stored with 0 instead.
	 */
	private static final int QUERY_EXPIRE = 60;

	@Inject
	private DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;

	private CacheManager cache() {
		return delegatedSqlMarkupAbstractTemplate.getSqlMarkupAbstractTemplate().getCacheManager();
	}

	private JdbcTemplate jdbc(String ifId) {
		// The part before the first dot picks the data source. An id with no dot is used whole.
		return delegatedSqlMarkupAbstractTemplate.getJdbc(ifId.split("\\.", 2)[0]);
	}

	public void clear(String ifId) {
		// Drops only the column list. Cached query results stay until clearQuery or expiry.
		cache().remove("rcs:meta:" + ifId);
	}

	public void clearQuery(String ifId) {
		// Clears chart and plain results alike. It also clears ids that only start with this one,
		// e.g. db.t clears db.t2.
		cache().clearKeyStart("rcs:q:" + ifId);
	}

	public Table get(String ifId) {
		String[] ids = ifId.split("\\.", 2);
		if (ids.length == 2) {
			// Reads every table of the schema and matches ignoring case. The stored id, not the
			// request text, goes into SQL later.
			for (Table table : DbInfoFactory.create(jdbc(ifId)).tables(null)) {
				if (table.getId().equalsIgnoreCase(ids[1])) {
					return table;
				}
			}
		}
		// Also thrown when ifId has no dot.
		throw new IllegalArgumentException("table [" + ifId + "] not exists!");
	}

	@SuppressWarnings("unchecked")
	public List<PiTableDetail> findAllByTableId(String ifId) {
		List<PiTableDetail> result = (List<PiTableDetail>) cache().get("rcs:meta:" + ifId);
		if (result != null) {
			return result;
		}
		result = MapUtils.newArrayList();
		IDbInfo dbInfo = DbInfoFactory.create(jdbc(ifId));
		for (Column column : dbInfo.columns(get(ifId).getId())) {
			PiTableDetail ptd = new PiTableDetail();
			ptd.setField(column.getId());
			// Falls back to the column name when the column has no comment.
			ptd.setFieldZn(column.getName() == null || column.getName().isEmpty() ? column.getId() : column.getName());
			ptd.setType(column.getType());
			result.add(ptd);
		}
		cache().set("rcs:meta:" + ifId, result, 0);
		return result;
	}

	public List<Map<String, Object>> query(Queryer q) {
		return cached(q, false);
	}

	public List<Map<String, Object>> queryChart(Queryer q) {
		return cached(q, true);
	}

	public Result getResult(Queryer q) {
		Sql count = new Sql(q, false);
		// page() is not called here, so the count has no order or paging, and its params hold only
		// the where values.
		long total = jdbc(q.getId()).queryForObject(new StringBuilder("select count(1) from (").append(count.sql).append(") t_").toString(), Long.class, count.params.toArray());
		// total is always read from the database, while the rows may come from cache.
		return new Result(query(q), total, q.getPage(), q.getLimit());
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> cached(Queryer q, boolean chart) {
		// Two queries share a cached result exactly when q's string form is the same.
		String key = new StringBuilder("rcs:q:").append(q.getId()).append(":").append(chart).append(q).toString();
		// nocache skips only the read. The fresh result is still stored.
		List<Map<String, Object>> datas = q.isNocache() ? null : (List<Map<String, Object>>) cache().get(key);
		if (datas == null) {
			Sql sql = new Sql(q, chart);
			JdbcTemplate jt = jdbc(q.getId());
			sql.page(DbTools.getDbType(jt.getDataSource()));
			datas = jt.queryForList(sql.sql.toString(), sql.params.toArray());
			String toCase = q.getToCaseForKey();
			if (toCase != null) {
				for (int i = 0; i < datas.size(); i++) {
					Map<String, Object> row = MapUtils.newLinkedHashMap();
					for (Map.Entry<String, Object> e : datas.get(i).entrySet()) {
						// Any toCase other than upper, in any case, lowers the keys. Keys that
						// differ only by case collapse, and the later one wins.
						row.put(toCase.equalsIgnoreCase("upper") ? e.getKey().toUpperCase() : e.getKey().toLowerCase(), e.getValue());
					}
					datas.set(i, row);
				}
			}
			cache().set(key, datas, QUERY_EXPIRE);
		}
		return datas;
	}

	/**
	 * The statement of a Queryer: select, where, group and order; paging is added by page().
	 */
	private class Sql {
		StringBuilder sql = new StringBuilder("select ");
		List<Object> params = MapUtils.newArrayList();
		Queryer q;
		/**
		 * Case-insensitive, so request field names match in any case. column() returns the stored
		 * spelling.
		 */
		Map<String, PiTableDetail> columns = MapUtils.newLinkedCaseInsensitiveMap();

		Sql(Queryer q, boolean chart) {
			this.q = q;
			for (PiTableDetail ptd : findAllByTableId(q.getId())) {
				columns.put(ptd.getField(), ptd);
			}
			List<String> names = MapUtils.newArrayList();
			if (chart) {
				for (String groupId : q.getChartParam().getGroupIds()) {
					names.add(column(groupId));
				}
				for (Map.Entry<String, String> func : q.getChartParam().getFuncs().entrySet()) {
					// The alias is put into SQL and may appear in order by, so it must be a plain
					// identifier.
					if (!func.getKey().matches("[A-Za-z_]\\w*")) {
						throw new IllegalArgumentException("bad alias [" + func.getKey() + "]");
					}
					names.add(new StringBuilder(func.getValue()).append(" as ").append(func.getKey()).toString());
				}
			} else if (q.getIntendedFields() != null) {
				for (String field : q.getIntendedFields()) {
					names.add(column(field));
				}
			}
			// Group columns come first in names. The group by clause below depends on that order.
			sql.append(names.isEmpty() ? "*" : join(names)).append(" from ").append(get(q.getId()).getId());
			String and = " where ";
			for (String[] c : q.getConditions()) {
				String name = column(c[0]);
				sql.append(and).append(name);
				and = " and ";
				String type = c[1];
				if (type.equals("in")) {
					List<String> marks = MapUtils.newArrayList();
					// Each in value is bound on its own. A value cannot contain a comma.
					for (String v : c[2].split(",")) {
						marks.add("?");
						params.add(value(name, v));
					}
					sql.append(" in (").append(join(marks)).append(")");
					continue;
				}
				// Any type not listed falls back to like, e.g. gte gives >= and xyz gives like.
				sql.append(type.equals("eq") ? "=" : type.equals("neq") ? "<>" : type.equals("gt") ? ">" : type.equals("gte") ? ">=" : type.equals("lt") ? "<" : type.equals("lte") ? "<=" : " like ").append("?");
				// A like value is bound as text, with % and _ in it left as wildcards.
				params.add(type.equals("like") ? "%" + c[2] + "%" : value(name, c[2]));
			}
			if (chart && !q.getChartParam().getGroupIds().isEmpty()) {
				sql.append(" group by ").append(join(names.subList(0, q.getChartParam().getGroupIds().size())));
			}
		}

		void page(DbType dbType) {
			List<String> orders = MapUtils.newArrayList();
			for (String[] order : q.getOrders()) {
				for (String field : order[0].split(",")) {
					// A chart alias may be sorted on directly. Every other name must be a column.
					String name = q.getChartParam().getFuncs().containsKey(field.trim()) ? field.trim() : column(field);
					orders.add(name + " " + order[1]);
				}
			}
			if (!orders.isEmpty()) {
				sql.append(" order by ").append(join(orders));
			}
			// A limit of 0 or less means no paging.
			if (q.getLimit() <= 0) {
				return;
			}
			if (dbType == DbType.oracle) {
				// Example: page 2 with limit 10 gives rownum<=20 and rn_>10, i.e. rows 11 to 20.
				// These params come last because their placeholders do.
				sql.insert(0, "select * from (select t_.*,rownum rn_ from (").append(") t_ where rownum<=?) where rn_>?");
				params.add(q.getPage() * q.getLimit());
				params.add((q.getPage() - 1) * q.getLimit());
			} else {
				// Example: page 2 with limit 10 gives limit 10 offset 10.
				sql.append(" limit ? offset ?");
				params.add(q.getLimit());
				params.add((q.getPage() - 1) * q.getLimit());
			}
		}

		String column(String field) {
			// The field is trimmed before lookup, so " id" finds id.
			PiTableDetail ptd = columns.get(field.trim());
			if (ptd == null) {
				throw new IllegalArgumentException("field [" + field + "] not exists in " + q.getId());
			}
			return ptd.getField();
		}

		// numbers and dates are bound typed, as a database like PostgreSQL does not compare them with text
		Object value(String name, String v) {
			// name is a stored column name, so the lookup finds it. Text that is not a number
			// stays text even for numeric columns.
			String type = String.valueOf(columns.get(name).getType()).toLowerCase();
			if (RegexUtils.isNumber(v) && type.matches(".*(int|num|dec|double|float|real).*")) {
				return ClassUtil.convertValueToRequiredType(v, java.math.BigDecimal.class);
			}
			if (type.matches(".*(date|time).*")) {
				return ClassUtil.convertValueToRequiredType(v, java.util.Date.class);
			}
			return v;
		}

		String join(List<String> items) {
			// Joined with a bare comma, no spaces.
			return Strings.join(items.toArray(new String[0]), ",");
		}
	}
}
