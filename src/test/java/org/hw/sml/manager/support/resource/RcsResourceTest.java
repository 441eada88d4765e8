package org.hw.sml.manager.support.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.jdbc.exception.SqlException;
import org.hw.sml.manager.support.db.DataModelSupportTemplateFactory;
import org.hw.sml.support.SmlAppContextUtils;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.security.CyptoUtils;
import org.hw.sml.tools.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class RcsResourceTest {
	static String base, rcs = CyptoUtils.encode("defJt.rcs_qry");

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Asks the OS for a free port, then closes the socket so the server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File conf = File.createTempFile("rcs", ".properties");
		conf.deleteOnExit();
		try (FileWriter w = new FileWriter(conf)) {
			// The refusal tests rely on slevel=1, and a request cannot lower it.
			w.write("sml.server.port=" + port + "\nsml.security.slevel=1\n");
			// The suite needs MariaDB on local port 3306 and PostgreSQL on local port 5432.
			w.write("sml.source.defJt=mariadb://root:@127.0.0.1:3306/default/test\nsml.source.pg=postgresql://postgres:@127.0.0.1:5432/default/test\n");
			// Only the sql/ endpoint in updateEndpoints renders this template; each value comes
			// out quoted as a string.
			w.write("sml.template.sql.rcsq=select * from rcs_qry where grp=#{grp} and id>#{id}\n");
		}
		BeanHelper.start(conf.getAbsolutePath());
		base = "http://127.0.0.1:" + port + "/sml/";
		// Both sources get the same tables and rows, so the PostgreSQL chart checks the same data.
		for (String db : new String[] { "defJt", "pg" }) {
			JdbcTemplate jt = SmlAppContextUtils.getSqlMarkupAbstractTemplate().getJdbc(db);
			for (String t : new String[] { "rcs_qry", "rcs_upd" }) {
				jt.execute("drop table if exists " + t);
				jt.execute("create table " + t + " (id int primary key, name varchar(20), grp varchar(10), amount int)");
			}
			if (db.equals("defJt")) {
				// Only the MariaDB table gets the column comment, which describe returns as
				// fieldZn of column 1.
				jt.execute("alter table rcs_qry modify name varchar(20) comment '名称'");
			}
			for (int i = 1; i <= 5; i++) {
				// Rows 1..5: ids 2 and 4 are even with amounts 20 and 40; ids 1, 3 and 5 are odd
				// with 10, 30 and 50.
				jt.update("insert into rcs_qry values(?,?,?,?)", i, "n" + i, i % 2 == 0 ? "even" : "odd", i * 10);
			}
		}
	}

	@AfterClass
	public static void stop() {
		BeanHelper.destroy();
	}

	/**
	 * The status is checked first. For 4xx and 5xx the body is read from the error stream, because
	 * getInputStream throws there.
	 */
	static String call(String method, String path, String body, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes("utf-8"));
			}
		}
		assertEquals(path, status, c.getResponseCode());
		try (InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return IOUtils.toString(is, "utf-8");
		}
	}

	static Object data(String path) throws Exception {
		// OrderedField keeps the served key order, so the toJSONString comparisons below depend on
		// it.
		JSONObject r = JSON.parseObject(call("GET", path, null, 200), Feature.OrderedField);
		assertTrue(r.toString(), r.getBoolean("flag"));
		return r.get("data");
	}

	static boolean refused(String path) throws Exception {
		// A refused request still answers 200; the refusal shows only as flag=false in the body.
		return !JSON.parseObject(call("GET", path, null, 200)).getBoolean("flag");
	}

	@Test
	public void describeQueryPageAndChart() throws Exception {
		JSONObject d = (JSONObject) data("rcs/if?tableName=rcs_qry");
		assertEquals("rcs_qry", d.getJSONObject("table").getString("id"));
		assertEquals("名称", d.getJSONArray("columns").getJSONObject(1).getString("fieldZn"));
		assertEquals(rcs, d.getString("ifId"));
		// amount>=20 together with grp like dd leaves ids 3 and 5 (odd, 30 and 50). Descending by
		// id gives 5 then 3, with only the requested fields.
		JSONArray rows = (JSONArray) data("rcs/query/" + rcs + "?condition_gte_amount=20&condition_like_grp=dd&sidx=id&sord=desc&intendedFields=id,name");
		assertEquals("[{\"id\":5,\"name\":\"n5\"},{\"id\":3,\"name\":\"n3\"}]", rows.toJSONString());
		// Page 2 of size 2 over ids 1..5 sorted by id holds ids 3 and 4, while count stays at the
		// full total of 5.
		JSONObject page = (JSONObject) data("rcs/page/" + rcs + "?page=2&limit=2&sidx=id&condition_in_id=1,2,3,4,5");
		assertEquals(5, page.getIntValue("count"));
		assertEquals("[3,4]", JSON.toJSONString(page.getJSONArray("datas").stream().map(r -> ((JSONObject) r).get("id")).toArray()));
		// Sums per grp: even 20+40=60, odd 10+30+50=90. upper turns the keys into GRP and TOTAL.
		rows = (JSONArray) data("rcs/chart/" + rcs + "?chartGroupIds=grp&chart_total=sum(amount)&sidx=grp&toCaseForKey=upper");
		assertEquals("[{\"GRP\":\"even\",\"TOTAL\":60},{\"GRP\":\"odd\",\"TOTAL\":90}]", rows.toJSONString());
		// the same table on PostgreSQL
		rows = (JSONArray) data("rcs/chart/" + CyptoUtils.encode("pg.rcs_qry") + "?chartGroupIds=grp&chart_n=count(1)&sidx=grp&condition_lt_amount=40");
		assertEquals("[{\"grp\":\"even\",\"n\":1},{\"grp\":\"odd\",\"n\":2}]", rows.toJSONString());
	}

	@Test
	public void namesAndExpressionsFromTheRequestAreChecked() throws Exception {
		// A subquery used as a chart expression is refused.
		assertTrue(refused("rcs/chart/" + rcs + "?chartGroupIds=grp&chart_n=(select%20max(id)%20from%20rcs_upd)"));
		// the request cannot lower the configured level, and the export checks it too
		assertTrue(refused("rcs/chart/" + rcs + "?slevel=0&chartGroupIds=grp&chart_n=(select%20max(id)%20from%20rcs_upd)"));
		call("GET", "rcs/export/chart/" + rcs + "?chartGroupIds=grp&chart_n=(select%20max(id)%20from%20rcs_upd)", null, 405);
		// An unknown column, a sort name with extra SQL, a function call as a field, an alias with
		// a space, an unknown operator and a missing table all give flag=false.
		assertTrue(refused("rcs/query/" + rcs + "?condition_eq_nope=1"));
		assertTrue(refused("rcs/query/" + rcs + "?sidx=name;drop"));
		assertTrue(refused("rcs/query/" + rcs + "?intendedFields=id,version()"));
		assertTrue(refused("rcs/chart/" + rcs + "?chartGroupIds=grp&chart_a%20b=count(1)"));
		assertTrue(refused("rcs/query/" + rcs + "?condition_regex_name=x"));
		assertTrue(refused("rcs/if?tableName=rcs_none"));
	}

	@Test
	public void exportXlsAndXlsx() throws Exception {
		for (String type : new String[] { "xls", "xlsx" }) {
			// FileTitle names the sheet and fills the first cell, and creator appears in row 1.
			HttpURLConnection c = (HttpURLConnection) new URL(base + "rcs/export/query/" + rcs + "?exportType=" + type + "&FileTitle=rcs&sidx=id&creator=me").openConnection();
			assertEquals(200, c.getResponseCode());
			Sheet sheet = WorkbookFactory.create(c.getInputStream()).getSheet("rcs");
			// Rows 0 to 2 hold the title, the creator and the headers, so the five data rows are
			// rows 3 to 7, and the last one in id order holds n5.
			assertEquals("rcs me 名称 n5", sheet.getRow(0).getCell(0).getStringCellValue() + " " + sheet.getRow(1).getCell(1).getStringCellValue() + " "
					+ sheet.getRow(2).getCell(1).getStringCellValue() + " " + sheet.getRow(7).getCell(1).getStringCellValue());
			assertEquals(7, sheet.getLastRowNum());
		}
	}

	@Test
	public void updateEndpoints() throws Exception {
		// Each body names the encoded table and the key column used to match rows.
		String t = "\"tableName\":\"" + CyptoUtils.encode("defJt.rcs_upd") + "\",\"condition\":[\"id\"]";
		call("POST", "update/insert", "{" + t + ",\"data\":{\"id\":1,\"name\":\"a\",\"amount\":1}}", 200);
		// Sent for id 1, which already exists, this changes name to b, as the final query shows.
		call("POST", "update/adu", "{" + t + ",\"data\":{\"id\":1,\"name\":\"b\"}}", 200);
		call("POST", "update/common", "[{" + t + ",\"type\":\"insert\",\"data\":{\"id\":2,\"name\":\"c\"}},{" + t + ",\"type\":\"update\",\"data\":{\"id\":1,\"amount\":7}}]", 200);
		call("POST", "update/delete", "{" + t + ",\"data\":{\"id\":2}}", 200);
		JdbcTemplate jt = SmlAppContextUtils.getSqlMarkupAbstractTemplate().getJdbc("defJt");
		// After the batch (insert id 2, set amount 7 on id 1) and the delete of id 2, only row 1
		// remains.
		assertEquals("[{id=1, name=b, amount=7}]", jt.queryForList("select id,name,amount from rcs_upd").toString());
		assertTrue(call("GET", "update/insert", null, 405).contains("GET"));
		// Both an empty body and a plain table name without condition give 400.
		call("POST", "update/insert", "{}", 400);
		call("POST", "update/insert", "{\"tableName\":\"rcs_upd\",\"data\":{\"id\":3}}", 400);
		// The endpoint returns the rendered SQL text, with every parameter quoted, the numeric id
		// included.
		assertEquals("select * from rcs_qry where grp='odd' and id>'1'", call("GET", "sql/rcsq?grp=odd&id=1", null, 200));
	}

	@Test
	public void dataDictionaryAndDump() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The filter is SQL on the metadata alias t1; MariaDB needs table_name, and the PostgreSQL
		// export below uses tablename.
		DataModelSupportTemplateFactory.createDefault().export("defJt", "t1.table_name like 'rcs_qry'", os);
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(os.toByteArray())).getSheet("rcs_qry");
		// Row 1 holds the table name, and row 4 the name column with its comment and type.
		assertEquals("rcs_qry name 名称 varchar(20)", sheet.getRow(1).getCell(0).getStringCellValue() + " " + sheet.getRow(4).getCell(0).getStringCellValue() + " "
				+ sheet.getRow(4).getCell(1).getStringCellValue() + " " + sheet.getRow(4).getCell(2).getStringCellValue());
		os.reset();
		DataModelSupportTemplateFactory.createDefault().export("pg", "t1.tablename like 'rcs_qry'", os);
		sheet = WorkbookFactory.create(new ByteArrayInputStream(os.toByteArray())).getSheet("rcs_qry");
		// Row 6 is the amount column: type integer, nullable YES.
		assertEquals("amount integer YES", sheet.getRow(6).getCell(0).getStringCellValue() + " " + sheet.getRow(6).getCell(2).getStringCellValue() + " " + sheet.getRow(6).getCell(5).getStringCellValue());
		os.reset();
		DataModelSupportTemplateFactory.createDefault().bak("defJt", "t1.table_name like 'rcs_qry'", true, os);
		String dump = os.toString("utf-8");
		// The dump uses backquoted names and one INSERT per row, each ending in a newline.
		assertTrue(dump, dump.contains("CREATE TABLE `rcs_qry`") && dump.contains("INSERT INTO `rcs_qry` VALUES(5,'n5','odd',50);\n"));
		try {
			// Only write(byte[]) fails, on the first INSERT, so the dump has to end with
			// SqlException rather than return normally.
			DataModelSupportTemplateFactory.createDefault().bak("defJt", "t1.table_name like 'rcs_qry'", true, new ByteArrayOutputStream() {
				public void write(byte[] b) throws IOException {
					if (new String(b).startsWith("INSERT")) throw new IOException("disk full");
					super.write(b);
				}
			});
			fail("a row that cannot be written ends the dump with an error");
		} catch (SqlException e) {
		}
	}
}
