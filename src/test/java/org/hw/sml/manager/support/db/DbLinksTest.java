package org.hw.sml.manager.support.db;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.driver.DataSourceFactory;
import org.junit.Test;

public class DbLinksTest {
	static final String MARIA = "mariadb://root:@127.0.0.1:3306/default/test", PG = "postgresql://postgres:@127.0.0.1:5432/default/test";

	static JdbcTemplate table(String url) throws Exception {
		JdbcTemplate jt = DataSourceFactory.createJdbc(url);
		jt.execute("drop table if exists t9_link");
		jt.execute("create table t9_link (id int primary key, name varchar(20), at timestamp null)");
		return jt;
	}

	@Test
	public void copiesRowsBetweenMariadbAndPostgresql() throws Exception {
		JdbcTemplate my = table(MARIA), pg = table(PG);
		Timestamp at = Timestamp.valueOf("2020-01-02 03:04:05");
		my.batchUpdate("insert into t9_link values(?,?,?)", Arrays.asList(new Object[] { 1, "a", at }, new Object[] { 2, null, null }, new Object[] { 3, "c", at }));
		assertEquals(3, DbLinks.newDbLinks(MARIA, PG).withBatchUpdateSize(2).bind("t9_link").synRecord());
		assertEquals(pg.queryForList("select * from t9_link order by id").toString(), my.queryForList("select * from t9_link order by id").toString());
		my.execute("delete from t9_link");
		pg.update("update t9_link set name=? where id=?", "b", 2);
		assertEquals(3, DbLinks.newDbLinks(PG, MARIA).bind("t9_link").synRecord());
		assertEquals("b", my.queryForObject("select name from t9_link where id=2", String.class));
		assertEquals(at, my.queryForObject("select at from t9_link where id=3", Timestamp.class));
		my.execute("drop table t9_link");
		pg.execute("drop table t9_link");
	}
}
