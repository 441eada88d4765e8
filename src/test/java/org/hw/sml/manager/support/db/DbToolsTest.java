package org.hw.sml.manager.support.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.hw.sml.core.resolver.Rst;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.driver.DataSourceFactory;
import org.hw.sml.manager.support.db.driver.mapper.model.ColumnModel;
import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper;
import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper.DataType;
import org.hw.sml.manager.support.db.driver.mapper.model.TableModel;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.model.DbType;
import org.hw.sml.office.excel.ExcelBase;
import org.hw.sml.office.excel.creater.rs.ExcelRsMultiCreater;
import org.hw.sml.office.excel.creater.rs.MultiSheet;
import org.junit.Test;

public class DbToolsTest {
	static final String MARIA = "mariadb://root:@127.0.0.1:3306/default/test", PG = "postgresql://postgres:@127.0.0.1:5432/default/test";
	/**
	 * 'x''y' is SQL for the text x'y. %s takes extra column or key clauses.
	 */
	static final String DDL = "create table db_meta (id int primary key, nm varchar(20) default 'x''y' not null, code varchar(10), at timestamp null%s)";

	static JdbcTemplate table(String url, String extra) throws Exception {
		JdbcTemplate jt = DataSourceFactory.createJdbc(url);
		jt.execute("drop table if exists db_meta");
		jt.execute(String.format(DDL, extra));
		// The stored name holds a quote, so copies and sheets must escape it.
		jt.update("insert into db_meta(id,nm,code) values(?,?,?)", 1, "it's", "c1");
		return jt;
	}

	@Test
	public void metadataOnMariadbAndPostgresql() throws Exception {
		for (String url : new String[] { MARIA, PG }) {
			JdbcTemplate jt = table(url, "");
			IDbInfo info = DbInfoFactory.create(jt);
			boolean found = false;
			for (Map<String, Object> t : info.getTables(null)) {
				// |= keeps scanning every row, so the table can appear anywhere in the list.
				found |= t.get("id").equals("db_meta") && t.get("type").equals("BASE TABLE");
			}
			assertTrue(url, found);
			List<Column> cs = info.columns("db_meta");
			assertEquals(url, Arrays.asList("id", "nm", "code", "at"), Arrays.asList(cs.get(0).getId(), cs.get(1).getId(), cs.get(2).getId(), cs.get(3).getId()));
			// nullable() gives 0 for not null and 1 otherwise.
			assertEquals(0, cs.get(1).nullable());
			assertEquals(1, cs.get(2).nullable());
			// url == PG works because url is always one of the two constants. PostgreSQL reports
			// the default as a quoted expression, MariaDB as the bare value.
			assertTrue(url, cs.get(1).getDefault_value().startsWith(url == PG ? "'x''y'" : "x'y"));
			// the create-table text makes the table again
			String ddl = info.showCreateTable("db_meta");
			assertTrue(ddl, ddl.startsWith(url == PG ? "create table db_meta(\nid integer not null,\nnm character varying(20) default 'x''y'::character varying not null," : "CREATE TABLE `db_meta` ("));
			jt.execute("drop table db_meta");
			// The table is dropped and rebuilt only from the generated text, so that text must be
			// complete.
			jt.execute(ddl);
			// After the rebuild, PostgreSQL reports no constraint type for the id column while
			// MariaDB reports PRIMARY.
			assertEquals(url == PG ? null : "PRIMARY", info.columns("db_meta").get(0).getConstraint_type());
		}
		JdbcTemplate pg = table(PG, "");
		pg.execute("comment on table db_meta is 'meta'");
		pg.execute("truncate db_meta");
		// The filter is raw SQL against alias t1. The table comment comes back as "name".
		assertEquals("meta", DbInfoFactory.create(pg).getTables("t1.tablename='db_meta'").get(0).get("name"));
	}

	@Test
	public void crossDatabaseDdl() throws Exception {
		// The unique key must carry over into every generated DDL.
		JdbcTemplate jt = table(MARIA, ", unique key uk_code(code)");
		jt.execute("create database if not exists db_copy");
		TableModel tm = new DbMapper(jt).getTableModel("db_meta");
		String my = DbMapper.createMapper(DbType.mysql).showTableDDL(tm);
		// MySQL text puts not null before default, while the Oracle text below puts it after.
		assertTrue(my, my.startsWith("create table `db_meta`(\n`id` integer not null,\n`nm` varchar(20) not null default 'x''y',\n`code` varchar(10),\n`at` timestamp,\nPRIMARY KEY (`id`),\nUNIQUE KEY `uk_code` (`code`)\n)"));
		String ora = DbMapper.createMapper(DbType.oracle).showTableDDL(tm);
		// The primary key constraint name begins with pk_, and the rest is not checked.
		assertTrue(ora, ora.startsWith("create table db_meta(\nid INTEGER not null,\nnm VARCHAR2(20) default 'x''y' not null,\ncode VARCHAR2(10),\nat TIMESTAMP,\nCONSTRAINT pk_"));
		// The double space before the column list is part of the expected text.
		assertTrue(ora, ora.endsWith("CONSTRAINT uk_code UNIQUE  (code)\n)"));
		JdbcTemplate other = DataSourceFactory.createJdbc(MARIA.replace("/test", "/db_copy"));
		other.execute("drop table if exists db_meta");
		// synStructure creates the table in db_copy, then synRecord copies its one row.
		DbLinks.newDbLinks(jt, other).bind("db_meta").synStructure();
		assertEquals(1, DbLinks.newDbLinks(jt, other).bind("db_meta").synRecord());
		assertEquals("it's", other.queryForObject("select nm from db_meta", String.class));
		jt.execute("drop database db_copy");
	}

	@Test
	public void typeMappingRules() {
		DbMapper.Mapper my = DbMapper.createMapper(DbType.mariadb), ora = DbMapper.createMapper(DbType.oracle);
		// tinyint(1) becomes INTEGER, unsigned bigint becomes LONG, and decimal without precision
		// becomes DOUBLE.
		String[][] cases = { { "tinyint(1)", "INTEGER" }, { "bigint", "LONG" }, { "bigint(20) unsigned", "LONG" }, { "mediumtext", "CLOB" }, { "timestamp", "TIMESTAMP" }, { "decimal", "DOUBLE" } };
		for (String[] c : cases) {
			assertEquals(c[0], DataType.valueOf(c[1]), my.toCm(column(c[0], null)).getDataType());
		}
		// decimal with precision and scale fails check.
		assertFalse(my.check(column("decimal(10,2)", null)));
		// The constraint text "P:pk_t" yields the name pk_t.
		ColumnModel n = ora.toCm(column("number(10,2)", "P:pk_t"));
		assertEquals("NUMBER(10,2) pk_t", ora.toDbType(n) + " " + n.getPname());
		// The same model becomes double on MariaDB.
		assertEquals("double", my.toDbType(n));
		assertEquals("NUMBER", ora.toDbType(ora.toCm(column("number", null))));
		assertEquals("TIMESTAMP(6)", ora.toDbType(ora.toCm(column("timestamp(6)", null))));
		assertFalse(ora.check(column("long raw", null)));
		TableModel tm = new TableModel();
		// This name is 32 characters, and check rejects it.
		tm.setName("T_123456789012345678901234567890");
		tm.setColumnModels(Arrays.asList(n));
		assertFalse(ora.check(tm));
	}

	static Column column(String type, String constraint) {
		Column c = new Column();
		c.setId("c");
		c.setType(type);
		c.setConstraint_type(constraint);
		return c;
	}

	@Test
	public void multiSheetWorkbook() throws Exception {
		JdbcTemplate jt = table(MARIA, "");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		final MultiSheet query = new MultiSheet().setName("q").setHeadNames(new String[] { "ID", "NAME" }).setPropertyNames(new String[] { "id", "nm" }).setRst(new Rst("select id,nm from db_meta where id=?", Arrays.<Object> asList(1))).setJdbc(jt);
		final MultiSheet rows = new MultiSheet().setName("rows").setHeadNames(new String[] { "K", "L" }).setPropertyNames(new String[] { "k", "l" });
		rows.setHeadTitle("title");
		// This sheet has no SQL. Its rows come from the list under "datas".
		rows.getExtInfos().put("datas", Arrays.asList(java.util.Collections.singletonMap("k", "v")));
		// Anonymous subclass whose initializer fills the inherited multiSheets list.
		ExcelRsMultiCreater creater = new ExcelRsMultiCreater() {
			{
				multiSheets.add(query);
				multiSheets.add(rows);
			}
		};
		creater.setType(ExcelBase.Type.xlsx);
		creater.setOutputStream(os);
		creater.execute();
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(os.toByteArray()));
		Sheet q = wb.getSheet("q"), r = wb.getSheet("rows");
		// Row 0 holds the heads. The id is read back as the number 1.0.
		assertEquals("NAME it's 1.0", q.getRow(0).getCell(1).getStringCellValue() + " " + q.getRow(1).getCell(1).getStringCellValue() + " " + q.getRow(1).getCell(0).getNumericCellValue());
		// A head title takes row 0, which pushes the heads to row 1 and the data to row 2.
		assertEquals("title K v", r.getRow(0).getCell(0).getStringCellValue() + " " + r.getRow(1).getCell(0).getStringCellValue() + " " + r.getRow(2).getCell(0).getStringCellValue());
	}
}
