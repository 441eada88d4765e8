package org.hw.sml.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.manager.support.db.driver.DataSourceFactory;
import org.junit.Test;

public class JdbcTemplateTest {
	static final String PG = "postgresql://postgres:@127.0.0.1:5432/default/test", MARIA = "mariadb://root:@127.0.0.1:3306/default/test";

	@Test
	public void queriesAndWritesOnPostgresql() throws Exception {
		run(DataSourceFactory.createJdbc(PG), "t9_jt_pg");
	}

	@Test
	public void queriesAndWritesOnMariadb() throws Exception {
		run(DataSourceFactory.createJdbc(MARIA), "t9_jt_my");
	}

	private void run(JdbcTemplate jt, String t) {
		jt.execute("drop table if exists " + t);
		jt.execute("create table " + t + " (id int primary key, name varchar(20), at timestamp null)");
		assertEquals(1, jt.update("insert into " + t + "(id,name,at) values(?,?,?)", 1, "a", new java.util.Date()));
		assertArrayEquals(new int[] { 1, 1 }, jt.batchUpdate("insert into " + t + "(id,name) values(?,?)", Arrays.asList(new Object[] { 2, "b" }, new Object[] { 3, null })));
		List<Map<String, Object>> rows = jt.queryForList("select id,name from " + t + " where id>? order by id", 1);
		assertEquals(2, rows.size());
		assertEquals("b", rows.get(0).get("NAME"));
		assertEquals(Arrays.asList("a", "b"), jt.queryForList("select name from " + t + " where name is not null order by id", String.class));
		assertEquals(Long.valueOf(3), jt.queryForObject("select count(1) from " + t, Long.class));
		assertNull(jt.queryForObject("select name from " + t + " where id=?", String.class, 9));
		final List<String> seen = new ArrayList<String>();
		jt.queryForCallback("select id from " + t + " where id<? order by id", new Object[] { 3 }, new AbstractCallbackCycle() {
			public void start() {
				seen.add("start");
			}

			public void callProxy(ResultSet rs, int rowNum) throws SQLException {
				seen.add(headers.get(0).toLowerCase() + rowNum + "=" + getResultSetValue(rs, 1));
			}

			public void end() {
				seen.add("end");
			}
		});
		assertEquals(Arrays.asList("start", "id0=1", "id1=2", "end"), seen);
		jt.execute("drop table " + t);
	}
}
