package org.hw.sml.manager.support.db;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.driver.DataSourceFactory;
import org.junit.Test;

public class DbLinksTest {
	/**
	 * Both are local servers with an empty password. The tables live in database test.
	 */
	static final String MARIA = "mariadb://root:@127.0.0.1:3306/default/test", PG = "postgresql://postgres:@127.0.0.1:5432/default/test";

	static JdbcTemplate table(String url) throws Exception {
		JdbcTemplate jt = DataSourceFactory.createJdbc(url);
		jt.execute("drop table if exists links");
		jt.execute("create table links (id int primary key, name varchar(20), at timestamp null)");
		return jt;
	}

	@Test
	public void copiesRowsBetweenMariadbAndPostgresql() throws Exception {
		JdbcTemplate my = table(MARIA), pg = table(PG);
		Timestamp at = Timestamp.valueOf("2020-01-02 03:04:05");
		my.batchUpdate("insert into links values(?,?,?)", Arrays.asList(new Object[] { 1, "a", at }, new Object[] { 2, null, null }, new Object[] { 3, "c", at }));
		// 3 rows in batches of 2 give a full batch and a partial one. The count 3 shows the last
		// partial batch is written too.
		assertEquals(3, DbLinks.newDbLinks(MARIA, PG).withBatchUpdateSize(2).bind("links").synRecord());
		// Compared as text, so names, values and nulls must come out alike on both sides.
		assertEquals(pg.queryForList("select * from links order by id").toString(), my.queryForList("select * from links order by id").toString());
		my.execute("delete from links");
		pg.update("update links set name=? where id=?", "b", 2);
		// Reverse direction into the emptied MariaDB table. The null name updated to "b" and the
		// timestamp must survive the trip.
		assertEquals(3, DbLinks.newDbLinks(PG, MARIA).bind("links").synRecord());
		assertEquals("b", my.queryForObject("select name from links where id=2", String.class));
		assertEquals(at, my.queryForObject("select at from links where id=3", Timestamp.class));
		my.execute("drop table links");
		pg.execute("drop table links");
	}
}
