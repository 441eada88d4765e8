package org.hw.sml.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.hw.sml.core.resolver.Rst;
import org.hw.sml.core.resolver.SqlResolvers;
import org.hw.sml.model.SMLParams;
import org.hw.sml.report.model.Update;
import org.junit.Test;

public class SqlRulesTest {
	@Test
	public void namedParametersBecomeBoundMarks() {
		// The quote in "x'y" shows values are bound, not pasted into the SQL.
		SMLParams p = new SMLParams().add("a", "x'y").add("ids", Arrays.asList(1, 2)).add("arr", new String[] { "p", "q" });
		Rst rst = new SqlResolvers().resolverLinks("select * from t where a=#{a} and id in (#{ids}) and b in (#{arr}) and c=#{none}", p);
		// A list or array gives one mark per element. An unknown name still gives one mark, bound
		// to null.
		assertEquals("select * from t where a=? and id in (?,?) and b in (?,?) and c=?", rst.getSqlString());
		assertEquals(Arrays.asList("x'y", 1, 2, "p", "q", null), rst.getParamObjects());
		// The pretty form is for display only: it doubles single quotes and prints null unquoted.
		assertEquals("select * from t where a='x''y' and id in (1,2) and b in ('p','q') and c=null", rst.getPrettySqlString());
		assertEquals("select 1", new SqlResolvers().resolverLinks("select 1", p).getSqlString());
	}

	@Test
	public void updatesNeedKeysAndPlainNames() {
		DelegatedSqlMarkupAbstractTemplate d = new DelegatedSqlMarkupAbstractTemplate();
		// Rejected in order: an empty key list, null keys, a table name with ";", and a key that
		// is not a plain column name.
		Update[] bad = { Update.newUpdate("t", Collections.<String>emptyList()).put("a", 1), Update.newUpdate("t", null),
				Update.newUpdate("t;drop table x", Arrays.asList("a")).put("a", 1), Update.newUpdate("t", Arrays.asList("a or 1=1")).put("b", 1) };
		for (Update u : bad) {
			try {
				d.delete(u);
				fail(u.getTableName());
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			// update refuses an empty key list too.
			d.update(bad[0]);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
