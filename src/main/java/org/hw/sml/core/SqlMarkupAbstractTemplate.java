package org.hw.sml.core;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.hw.sml.core.resolver.SqlResolvers;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.hw.sml.model.DbType;
import org.hw.sml.model.SqlTemplate;
import org.hw.sml.plugin.Plugin;
import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.support.cache.CacheManager;
import org.hw.sml.support.cache.CacheManagerAware;
import org.hw.sml.support.queue.ManagedQuene;
import org.hw.sml.support.queue.Task;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.LinkedCaseInsensitiveMap;

/**
 * Holds the data sources by dbId (case-insensitive), one JdbcTemplate per data source, and the SQL
 * templates by id: "sml.template.sql.&lt;ifId&gt;=&lt;sql&gt;" (they run on defJt).
 */
public abstract class SqlMarkupAbstractTemplate implements Plugin, CacheManagerAware {
	private CacheManager cacheManager;
	private ArrayJsonMapper jsonMapper;
	private Map<DataSource, Boolean> doTransActionPkgs;
	private ManagedQuene<Task> asynMgtQueue;
	/**
	 * Keys are case-insensitive, so "DEFJT" finds defJt.
	 */
	private Map<String, DataSource> dss = new LinkedCaseInsensitiveMap<DataSource>();
	/** ifId to SQL, bound from sml.template.sql.* */
	private Map<String, String> sql;
	private final Map<String, JdbcTemplate> jdbcs = new LinkedCaseInsensitiveMap<JdbcTemplate>();
	private final Map<String, DbType> dbTypes = new LinkedCaseInsensitiveMap<DbType>();
	private SqlResolvers sqlResolvers;

	public void init() {
		// One JdbcTemplate per DataSource, compared by identity; two dbIds naming the same object
		// share it.
		Map<DataSource, JdbcTemplate> byDs = new IdentityHashMap<DataSource, JdbcTemplate>();
		for (Entry<String, DataSource> entry : dss.entrySet()) {
			// A null data source is skipped, so later lookups of its dbId throw.
			if (entry.getValue() == null) continue;
			JdbcTemplate jt = byDs.get(entry.getValue());
			if (jt == null) {
				jt = new DefaultJdbcTemplate(entry.getValue());
				byDs.put(entry.getValue(), jt);
			}
			jdbcs.put(entry.getKey(), jt);
		}
		// Resolvers exist only after init; before init getSqlResolvers returns null.
		sqlResolvers = new SqlResolvers();
	}

	public void destroy() {
	}

	public JdbcTemplate getJdbc(String dbId) {
		JdbcTemplate jt = jdbcs.get(dbId);
		// Throws for an unknown dbId, and for every dbId before init has run.
		if (jt == null) throw new IllegalArgumentException("dbId[" + dbId + "] not found");
		return jt;
	}

	public DbType getDbType(String dbId) {
		DbType dbType = dbTypes.get(dbId);
		// The database type is detected on first request and then cached per dbId.
		if (dbType == null) {
			dbType = DbTools.getDbType(getJdbc(dbId).getDataSource());
			dbTypes.put(dbId, dbType);
		}
		return dbType;
	}

	public SqlResolvers getSqlResolvers() {
		return sqlResolvers;
	}

	public SqlTemplate getSqlTemplate(String ifId) {
		// sql stays null until the sml.template.sql.* values are bound; every ifId then counts as
		// missing.
		String mainSql = sql == null ? null : sql.get(ifId);
		if (mainSql == null) throw new IllegalArgumentException("ifId[" + ifId + "] not found");
		// A new SqlTemplate is built on each call, always with dbid defJt.
		SqlTemplate st = new SqlTemplate();
		st.setId(ifId);
		st.setMainSql(mainSql);
		st.setDbid("defJt");
		return st;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public ArrayJsonMapper getJsonMapper() {
		return jsonMapper;
	}

	public void setJsonMapper(ArrayJsonMapper jsonMapper) {
		this.jsonMapper = jsonMapper;
	}

	public Map<DataSource, Boolean> getDoTransActionPkgs() {
		return doTransActionPkgs;
	}

	public void setDoTransActionPkgs(Map<DataSource, Boolean> doTransActionPkgs) {
		this.doTransActionPkgs = doTransActionPkgs;
	}

	public ManagedQuene<Task> getAsynMgtQueue() {
		return asynMgtQueue;
	}

	public void setAsynMgtQueue(ManagedQuene<Task> asynMgtQueue) {
		this.asynMgtQueue = asynMgtQueue;
	}

	public Map<String, DataSource> getDss() {
		return dss;
	}

	public void setDss(Map<String, DataSource> dss) {
		// Replacing dss changes the templates only when init runs again.
		this.dss = dss;
	}
}
