/*
 * Builds a connection-pool DataSource from a single URL string. The first path segment picks the
 * pool type, the schema picks the database type, and the query parameters become pool properties.
 * createDataSourceInfo instantiates the pool class first. buildField then splits the parameters
 * into plain properties and "uri:" ones, and buildJdbcUrl adds the JDBC URL, credentials and
 * driver class to the same property map. Only after that are the properties injected and an
 * optional init method called. create and createJdbc are thin wrappers over createDataSourceInfo.
 */
package org.hw.sml.manager.support.db.driver;

import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.hw.sml.manager.support.db.PoolType;
import org.hw.sml.model.DbType;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

public class DataSourceFactory {
	/**
	 * Holds the created pool together with the parsed Urls it was built from.
	 */
	public static class DataSourceInfo {
		private DataSource dataSource;
		private Urls urls;
		
		public DataSource getDataSource() {
			return dataSource;
		}
		public void setDataSource(DataSource dataSource) {
			this.dataSource = dataSource;
		}
		public Urls getUrls() {
			return urls;
		}
		public void setUrls(Urls urls) {
			this.urls = urls;
		}
	}
	
	
	/**
	 * The steps must run in this order: buildJdbcUrl reads the query string that buildField stores
	 * in uris, and mapToBean must see the finished fields map.
	 */
	public static DataSourceInfo createDataSourceInfo(String url) throws Exception {
		Urls urls = Urls.newUrls(url);
		// The first path segment names the pool, and "default" defers to
		// PoolType.chooseDefaultPoolType(). A name that is not a PoolType constant makes valueOf
		// throw IllegalArgumentException.
		String pool = urls.getPaths().get(0);
		
		//pool
		DataSource ds = ClassUtil.newInstance(PoolType.valueOf(pool.equals("default")?PoolType.chooseDefaultPoolType().name():pool).getDriverClassName(), DataSource.class);
		
		//dbtype
		DbType dbType = DbType.valueOf(urls.getSchema());
		
		// Both maps ignore key case and keep insertion order. fields becomes the bean properties,
		// while uris holds the "uri:" parameters plus the built query string.
		Map<String, String> fields = MapUtils.newLinkedCaseInsensitiveMap() , uris = MapUtils.newLinkedCaseInsensitiveMap();
		buildField(fields, uris, urls);
		buildJdbcUrl(fields, dbType, uris, urls);
		
		
		// ctl:methodInject defaults to true and is passed unchanged to ClassUtil.mapToBean.
		boolean methodInject = urls.get("ctl:methodInject", true, boolean.class);
		ClassUtil.mapToBean(fields, ds, methodInject);
		
		// The optional method named by ctl:method-init is called with no arguments after all
		// properties are set, so it sees the final configuration.
		String methodInit = urls.get("ctl:method-init", "");
		if(SmlTools.isNotEmpty(methodInit)) {
			ClassUtil.invokeMethod(ds, methodInit, null, null);
		}
		
		DataSourceInfo dataSourceInfo = new DataSourceInfo();
		dataSourceInfo.setDataSource(ds);
		dataSourceInfo.setUrls(urls);
		return dataSourceInfo;
	}
	
	public static DataSource create(String url) throws Exception {
		return createDataSourceInfo(url).getDataSource();
	}
	
	public static JdbcTemplate createJdbc(String url) throws Exception {
		return new DefaultJdbcTemplate(create(url));
	}
	
	/**
	 * Keys without a colon go straight to fields. "uri:" keys lose the prefix, go into uris and
	 * are appended as key=value&. Other prefixed keys, such as ctl: ones, are skipped. For
	 * example, uri:useSSL=false and uri:a=1 give "useSSL=false&a=1&", and with no such keys the
	 * string is empty.
	 */
	private static void buildField(Map<String, String> fields, Map<String, String> uris, Urls urls) {
		StringBuffer sb = new StringBuffer();
		for(Entry<String, String> entry:urls.getParams().entrySet()) {
			if(!entry.getKey().contains(":")) {
				fields.put(entry.getKey(), entry.getValue());
			} else {
				if(entry.getKey().startsWith("uri:")) {
					String key = entry.getKey().replace("uri:", "");
					uris.put(key, entry.getValue());
					sb.append(key + "=" + entry.getValue() + "&");
				}
			}
		}
		uris.put("ctl:querystring", sb.toString());
	}
	
	/**
	 * The {dbType} placeholder is replaced by the enum name, so one template serves MySQL-family
	 * types and postgresql.
	 */
	private static String JDBCURL_MYSQL = "jdbc:{dbType}://";
	private static String JDBCURL_ORACLE = "jdbc:oracle:thin:@";
	/**
	 * Needs at least two path segments, because the second one is used as the database, SID or
	 * service name.
	 */
	private static void buildJdbcUrl(Map<String, String> fields, DbType dbType, Map<String, String> uris, Urls urls) {
		String pool = urls.getPaths().get(0);
		PoolType poolType = pool.equals("default")?PoolType.chooseDefaultPoolType():PoolType.valueOf(pool);
		String sid = urls.getPaths().get(1);

		String nameForUrl = poolType.nameForUrl()
				, nameForUser = poolType.nameForUsername()
				, nameForPassword = poolType.nameForPassword()
				, nameForDriverClassName = poolType.nameForDriverClassName();
		String value = null;
		// An explicit ctl:jdbcUrl overrides every per-database template, but the uri: query string
		// is still appended to it.
		if(urls.getParams().containsKey("ctl:jdbcUrl")) {
			value = urls.getParams().get("ctl:jdbcUrl");
		} else {
			if(DbTools.isMySql(dbType) || dbType.equals(DbType.postgresql)) {
				value = JDBCURL_MYSQL.replace("{dbType}", dbType.name()) + urls.getHost() + ":" + urls.getPort() + "/" + sid;
			} else if(dbType.equals(DbType.oracle)) {
				// ctl:rac lists extra host:port pairs separated by commas, which turns the URL
				// into a multi-address descriptor.
				String  rac = urls.get("ctl:rac", null, String.class), jdbcUrl = null;
				if(!SmlTools.isEmpty(rac)) {
					StringBuffer sb = new StringBuffer("jdbc:oracle:thin:@(DESCRIPTION=");
					// The main host:port is put first, so it becomes the first ADDRESS entry.
					rac = urls.getHost() + ":" + urls.getPort() + "," + rac;
					for(String racPart:rac.split(",")) {
						// The limit of 2 keeps everything after the first colon as the port.
						String[] hostPort = racPart.split(":", 2);
						sb.append("(ADDRESS=(PROTOCOL=TCP)(HOST=" + hostPort[0] + ")(PORT=" + hostPort[1] + "))");
					}
					
					sb.append("(LOAD_BALANCE=OFF)(FAILOVER=ON)(CONNECT_DATA=(SERVER=DEDICATED)(INSTANCE_ROLE=PRIMARY)(FAILOVER_MODE=(TYPE=SESSION)(METHOD=BASIC))(SERVICE_NAME={sid})))".replace("{sid}", sid));
					value = sb.toString();
				} else {
					jdbcUrl = JDBCURL_ORACLE + urls.getHost() + ":" + urls.getPort();
					// A sid ending in ".sid" uses the host:port:name form, and any other value
					// uses host:port/name. In both forms only the text before the first dot is
					// kept, so "orcl.sid" gives ...:1521:orcl and "orcl" gives .../orcl.
					if(sid.endsWith(".sid")) {
						value = jdbcUrl + ":" + sid.split("\\.", 2)[0];
					} else {
						value = jdbcUrl + "/" + sid.split("\\.", 2)[0];
					}
				}
			} else if(dbType.equals(DbType.sqlserver)) {
				value = "jdbc:sqlserver://" + urls.getHost() + ":" + urls.getPort() + ";DatabaseName=" + sid;
			} else if(dbType.equals(DbType.hsqldb)) {
				value = "jdbc:hsqldb:hsql://" + urls.getHost() + ":" + urls.getPort() + "/" + sid;
			}
		}
		
		String querystring = uris.get("ctl:querystring");
		// The trailing & is dropped before the string is joined with "?", so "a=1&" becomes
		// "?a=1", and an empty query string appends nothing.
		value += querystring.length()==0?"":("?"+ querystring.substring(0, querystring.length()-1));
		// The property names come from the pool type, because each pool class names these settings
		// differently.
		fields.put(nameForUrl, value);
		fields.put(nameForUser, urls.getUsername());
		fields.put(nameForPassword, urls.getPassword());
		fields.put(nameForDriverClassName, dbType.getDriverClassName());
		
		// ctl:keepalive defaults to false. When set, it adds a validation query and turns on
		// test-on-borrow and test-while-idle. Oracle gets "select 1 from dual" because it needs a
		// FROM clause.
		boolean keepalive = urls.get("ctl:keepalive", false, boolean.class);
		if(keepalive) {
			fields.put(poolType.nameForValidationQuery(), dbType.equals(DbType.oracle)?"select 1 from dual":"select 1");
			fields.put(poolType.nameForTestOnBorrow(), "true");
			fields.put(poolType.nameForTestWhileIdle(), "true");
		}
	}
}
