/*
 * Stores string values in a sml_kv table keyed by k and puts the template's cache manager in front
 * of reads, using cache keys of the form "kv:" plus the key. get tries the cache first, then falls
 * back to a single-row query and caches any non-null value it finds, passing 0 as the cache time.
 * set writes the row through adu and then evicts the cached entry. The delegated template must be
 * injected before get, set or keys is called.
 */
package org.hw.sml.manager.support.kv;

import java.util.Arrays;
import java.util.List;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.report.model.Update;
import org.hw.sml.tools.DateTools;

public class DefaultKvs implements Kvs<String> {

	/**
	 * Supplies both the cache manager and the default query helper; get, set and keys all
	 * dereference it.
	 */
	private DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;

	/**
	 * @category 获取缓存值
	 * @param k
	 * @param flush是否先刷新缓存<strong>不支持ttl</strong>
	 * @return
	 */
	public String get(String k, boolean flush) {
		String result = null;
		if (flush) {
			// Dropping the entry first makes the lookup below miss, so the value is reloaded from
			// the table.
			delegatedSqlMarkupAbstractTemplate.getSqlMarkupAbstractTemplate().getCacheManager().remove(new StringBuilder("kv:").append(k).toString());
		}
		result = (String) delegatedSqlMarkupAbstractTemplate.getSqlMarkupAbstractTemplate().getCacheManager().get(new StringBuilder("kv:").append(k).toString());
		if (result == null) {
			// A null result is not cached, so a key that is absent from the table goes to the
			// database on every call.
			result = delegatedSqlMarkupAbstractTemplate.getDefJt().queryForObject("select v from sml_kv where k=?", String.class, k);
			if (result != null) {
				delegatedSqlMarkupAbstractTemplate.getSqlMarkupAbstractTemplate().getCacheManager().set(new StringBuilder("kv:").append(k).toString(), result, 0);
			}
		}
		return result;
	}

	@Override
	public String get(String key) {
		return get(key, false);
	}

	@Override
	public void set(String k, String v, int minute) {
		Update update = Update.newUpdate("sml_kv", Arrays.asList("k")).put("k", k).put("v", v);
		if (minute > 0) {
			// ttl is stored as the current time plus the given minutes, so 30 gives a time 30
			// minutes ahead; zero or a negative value leaves ttl out of the row.
			update.put("ttl", DateTools.addMinutes(DateTools.date(), minute));
		}
		try {
			delegatedSqlMarkupAbstractTemplate.adu(update);
			// The cache entry is removed only after the table write, so the next get reloads the
			// new value. A failed write is passed to the caller and the cache is left as it was.
			delegatedSqlMarkupAbstractTemplate.getSqlMarkupAbstractTemplate().getCacheManager().remove(new StringBuilder("kv:").append(k).toString());
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public List<String> keys(String keys) {
		// The pattern is the argument with '%' appended in SQL, so "app" matches "app" and
		// "app.x"; any % or _ inside the argument still acts as a wildcard.
		return delegatedSqlMarkupAbstractTemplate.getDefJt().queryForList("select k from sml_kv where k like ?||'%'", String.class, keys);
	}

	public DelegatedSqlMarkupAbstractTemplate getDelegatedSqlMarkupAbstractTemplate() {
		return delegatedSqlMarkupAbstractTemplate;
	}

	public void setDelegatedSqlMarkupAbstractTemplate(DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate) {
		this.delegatedSqlMarkupAbstractTemplate = delegatedSqlMarkupAbstractTemplate;
	}

}
