package org.zalbevo.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.*;

import javax.sql.DataSource;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.core.SqlMarkupTemplate;
import org.hw.sml.jdbc.AbstractCallbackCycle;
import org.hw.sml.jdbc.Callback;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.jdbc.exception.SqlException;
import org.hw.sml.manager.support.db.driver.DataSourceFactory;
import org.hw.sml.manager.support.kv.DefaultKvs;
import org.hw.sml.manager.support.rest.HttpMapperException;
import org.hw.sml.model.DbType;
import org.hw.sml.redis.RedisCacheManager;
import org.hw.sml.report.model.Update;
import org.hw.sml.support.cache.DefaultCacheManager;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** the data core as the start builds it from a properties file */
public class DataCoreTest {
	/**
	 * The scheme before the first ':' must be the DbType name the connection reports; the check
	 * near the end of dataSourcesFromTheConfiguration compares the two.
	 */
	static final String PG = "postgresql://postgres:@127.0.0.1:5432/default/test";
	static HttpServer server;
	static File file;
	static DelegatedSqlMarkupAbstractTemplate dsml;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port on loopback; it is passed on as rest.port, which
		// ItemClient's ${rest.port} resolves.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/item", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String body = IOUtils.toString(ex.getRequestBody(), "UTF-8");
				// The request body is spliced in unquoted, so it must already be JSON; with no
				// query, "q" carries the string "null".
				byte[] out = ("{\"path\":\"" + ex.getRequestURI().getPath() + "\",\"q\":\"" + ex.getRequestURI().getQuery() + "\",\"body\":" + body + "}").getBytes("UTF-8");
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		// Opening and closing a socket yields a port with no listener, so ItemClient.refused gets
		// a refused connection.
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		Properties p = new Properties();
		p.setProperty("sml.ioc.scan", "org.zalbevo.config,org.zalbevo.data");
		p.setProperty("sml.redisUrl", "redis://127.0.0.1:6379");
		p.setProperty("sml.source.defJt_pg", PG);
		p.setProperty("sml.datasource.share.username", "root");
		p.setProperty("sml.datasource.share.password", "");
		p.setProperty("sml.datasource.my_Maria.url", "jdbc:mariadb://127.0.0.1:3306/test");
		p.setProperty("sml.datasource.my_Maria.driverClassName", "org.mariadb.jdbc.Driver");
		// Names ItemServiceImpl.write; transactionsOfMatchedMethods expects a throw there to undo
		// both inserts.
		p.setProperty("sml.datasource.my_Maria.doTransactionPkg", "org.zalbevo.data.ItemServiceImpl.write");
		// ItemMapper.count reaches this SQL through ifId "items.count".
		p.setProperty("sml.template.sql.items.count", "select count(1) from items");
		p.setProperty("rest.port", String.valueOf(server.getAddress().getPort()));
		p.setProperty("rest.deadPort", String.valueOf(dead.getLocalPort()));
		// BeanHelper.start takes a file path, so the properties are stored to a temp file deleted
		// in stop.
		file = File.createTempFile("data_", ".properties");
		try (OutputStream os = new FileOutputStream(file)) {
			p.store(os, null);
		}
		BeanHelper.start(file.getPath());
		dsml = (DelegatedSqlMarkupAbstractTemplate) BeanHelper.getBean("delegatedSqlMarkupAbstractTemplate");
	}

	@AfterClass
	public static void stop() {
		BeanHelper.destroy();
		server.stop(0);
		file.delete();
	}

	@Test
	public void dataSourcesFromTheConfiguration() throws Exception {
		assertTrue(BeanHelper.getBean("dataSource") instanceof DataSource);
		assertTrue(BeanHelper.getBean("my_MariaDataSource") instanceof DataSource);
		// These require lookups to ignore case and accept short names: "pg" and "DEFJT" give one
		// template, "maria" and "My" another.
		assertSame(dsml.getJdbc("DEFJT"), dsml.getJdbc("pg"));
		assertSame(dsml.getJdbc("maria"), dsml.getJdbc("My"));
		assertEquals(DbType.mariadb, dsml.getSqlMarkupAbstractTemplate().getDbType("my"));
		assertEquals(DbType.postgresql, dsml.getSqlMarkupAbstractTemplate().getDbType("defJt"));
		try {
			// An unknown id must throw IllegalArgumentException, not return null.
			dsml.getJdbc("nope");
			fail();
		} catch (IllegalArgumentException e) {
		}
		for (String url : new String[] { PG, "mariadb://root:@127.0.0.1:3306/default/test", "hsqldb://SA:@127.0.0.1/default/x?ctl:jdbcUrl=jdbc:hsqldb:mem:data" }) {
			try (Connection con = DataSourceFactory.create(url).getConnection()) {
				assertEquals(url.split(":")[0], DbTools.getDbType(con.getMetaData().getURL()).name());
			}
		}
	}

	@Test
	public void templatesOnPostgresqlAndMariadb() {
		for (String dbId : new String[] { "pg", "my" }) {
			JdbcTemplate jt = dsml.getJdbc(dbId);
			String t = "jt_" + dbId;
			jt.execute("drop table if exists " + t);
			// at is nullable so the batch rows can leave it out.
			jt.execute("create table " + t + " (id int primary key, name varchar(20), at timestamp null)");
			assertEquals(1, jt.update("insert into " + t + "(id,name,at) values(?,?,?)", 1, "a", new Date()));
			assertArrayEquals(new int[] { 1, 1 }, jt.batchUpdate("insert into " + t + "(id,name) values(?,?)", Arrays.asList(new Object[] { 2, "b" }, new Object[] { 3, null })));
			List<Map<String, Object>> rows = jt.queryForList("select id,name from " + t + " where id>? order by id", 1);
			// Both databases must hand back column keys in upper case.
			assertEquals("b", rows.get(0).get("NAME"));
			assertEquals(2, rows.size());
			// Row 3 has a null name and row 7 is not inserted yet, leaving a and b.
			assertEquals(Arrays.asList("a", "b"), jt.queryForList("select name from " + t + " where name is not null order by id", String.class));
			assertEquals(Long.valueOf(3), jt.queryForObject("select count(1) from " + t, Long.class));
			// No matching row must give null rather than an exception.
			assertNull(jt.queryForObject("select name from " + t + " where id=?", String.class, 9));
			final List<String> seen = new ArrayList<String>();
			jt.queryForCallback("select id from " + t + " where id<? order by id", new Object[] { 3 }, new AbstractCallbackCycle() {
				public void start() {
					seen.add("start");
				}

				public void callProxy(ResultSet rs, int rowNum) throws SQLException {
					// rowNum counts from 0 and headers is filled before the first row: ids 1 and 2
					// give id0=1, id1=2.
					seen.add(headers.get(0).toLowerCase() + rowNum + "=" + getResultSetValue(rs, 1));
				}

				public void end() {
					seen.add("end");
				}
			});
			assertEquals(Arrays.asList("start", "id0=1", "id1=2", "end"), seen);
			Update u = Update.newUpdate(t, Arrays.asList("id")).put("id", 7).put("name", "x");
			u.setDbId(dbId);
			// The same key goes through adu twice: the first call inserts, the second must update
			// name to y.
			dsml.adu(u);
			dsml.adu(u.put("name", "y"));
			assertEquals("y", jt.queryForObject("select name from " + t + " where id=7", String.class));
			jt.execute("drop table " + t);
		}
	}

	@Test
	public void jdbcMapperInjected() {
		JdbcTemplate jt = dsml.getJdbc("pg");
		jt.execute("drop table if exists items");
		jt.execute("create table items (id int primary key, name varchar(20))");
		jt.batchUpdate("insert into items values(?,?)", Arrays.asList(new Object[] { 1, "a" }, new Object[] { 2, "b" }, new Object[] { 3, "c" }));
		ItemMapper m = ((ItemService) BeanHelper.getBean("itemServiceImpl")).mapper();
		assertEquals(2, m.list(Arrays.asList(1, 3)).size());
		assertEquals(1, m.rename(2, "z"));
		assertEquals("z", m.name(2));
		assertNull(m.name(9));
		assertEquals(Long.valueOf(3), m.count());
		final List<Integer> ids = new ArrayList<Integer>();
		m.each(new Callback() {
			public void call(ResultSet rs, int rowNum) throws SQLException {
				ids.add(rs.getInt(1));
			}
		});
		assertEquals(Arrays.asList(1, 2, 3), ids);
		jt.execute("drop table items");
	}

	static void kvs(DefaultKvs kvs, JdbcTemplate jt) throws Exception {
		try (InputStream is = DefaultKvs.class.getResourceAsStream("sml_kv.sql")) {
			// Line comments are stripped before the whole script runs in one execute call.
			jt.execute(IOUtils.toString(is, "UTF-8").replaceAll("--.*\n", ""));
		}
		// Clears keys left by earlier runs on the same table.
		jt.update("delete from sml_kv where k like 'item:%'");
		kvs.set("item:a", "1", 0);
		kvs.set("item:a", "2", 5);
		kvs.set("item:b", "3", 0);
		assertEquals("2", kvs.get("item:a"));
		assertEquals(new HashSet<String>(Arrays.asList("item:a", "item:b")), new HashSet<String>(kvs.keys("item:")));
		// This bypasses the store, so a plain get still returns the cached "2" and only get(key,
		// true) reads "4".
		jt.update("update sml_kv set v='4' where k='item:a'");
		assertEquals("2", kvs.get("item:a"));
		assertEquals("4", kvs.get("item:a", true));
	}

	@Test
	public void keyValueStoreCachedInRedis() throws Exception {
		assertTrue(BeanHelper.getBean("rcptCacheManager") instanceof RedisCacheManager);
		kvs((DefaultKvs) BeanHelper.getBean("kvs"), dsml.getDefJt());
		assertEquals("4", ((RedisCacheManager) BeanHelper.getBean("rcptCacheManager")).get("kv:item:a"));
		try {
			((DefaultKvs) BeanHelper.getBean("kvs")).set("item:a", new String(new char[4001]).replace('\0', 'x'), 0);
			fail("a value the table cannot hold is not stored");
		} catch (SqlException e) {
		}
		assertEquals("4", ((DefaultKvs) BeanHelper.getBean("kvs")).get("item:a"));
	}

	@Test
	public void keyValueStoreOnMariadbCachedInMemory() throws Exception {
		SqlMarkupTemplate sml = new SqlMarkupTemplate();
		// PIPES_AS_CONCAT makes || concatenate strings on MariaDB.
		sml.getDss().put("defJt", DataSourceFactory.create("mariadb://root:@127.0.0.1:3306/default/test?uri:sessionVariables=sql_mode='PIPES_AS_CONCAT'"));
		sml.setCacheManager(DefaultCacheManager.newInstance());
		// init runs after the data source and cache manager are set.
		sml.init();
		DelegatedSqlMarkupAbstractTemplate d = new DelegatedSqlMarkupAbstractTemplate();
		d.setSqlMarkupAbstractTemplate(sml);
		DefaultKvs kvs = new DefaultKvs();
		kvs.setDelegatedSqlMarkupAbstractTemplate(d);
		kvs(kvs, d.getDefJt());
	}

	@Test
	public void restClientInterface() throws Exception {
		ItemClient c = ((ItemService) BeanHelper.getBean("itemServiceImpl")).client();
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("n", 5);
		Map<String, Object> r = c.echo("7", "v", body);
		assertEquals("/api/item/7", r.get("path"));
		assertEquals("q=v", r.get("q"));
		// The decoded JSON number must come back as an Integer to equal 5.
		assertEquals(5, ((Map<?, ?>) r.get("body")).get("n"));
		// void and Void methods send the request too
		c.post("8", body);
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) c.missing();
				else if (i == 1) c.missingVoid();
				else c.refused();
				fail();
			} catch (HttpMapperException e) {
				// /api/missing has no handler, so the server answers 404; a refused connection
				// must surface as 502.
				assertEquals(i < 2 ? 404 : 502, e.getStatus());
			}
		}
	}

	@Test
	public void transactionsOfMatchedMethods() {
		JdbcTemplate jt = dsml.getJdbc("my");
		// Created if absent and then emptied, so leftovers of an earlier run do not skew the ids.
		jt.execute("create table if not exists items_tx (id int primary key)");
		jt.update("delete from items_tx");
		ItemService s = (ItemService) BeanHelper.getBean("itemServiceImpl");
		s.write(1, false);
		try {
			// Inserts 5 and 6 before throwing; the next assertion expects both rolled back.
			s.write(5, true);
			fail();
		} catch (IllegalStateException e) {
		}
		assertEquals(Arrays.asList(1, 2), jt.queryForList("select id from items_tx order by id", Integer.class));
		List<Update> us = new ArrayList<Update>();
		// Id 1 is already present, so the second insert breaks the primary key and 8 must be
		// rolled back with it.
		for (int id : new int[] { 8, 1 }) {
			us.add(Update.newUpdate("items_tx", Arrays.asList("id")).put("id", id));
			us.get(us.size() - 1).setDbId("my");
			us.get(us.size() - 1).setType("insert");
		}
		try {
			dsml.update(us);
			fail();
		} catch (SqlException e) {
		}
		assertEquals(Arrays.asList(1, 2), jt.queryForList("select id from items_tx order by id", Integer.class));
		jt.execute("drop table items_tx");
	}
}
