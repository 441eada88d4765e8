package org.hw.sml.support.el;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.hw.sml.tools.MapUtils;
import org.junit.Test;

public class JsElTest {
	@Test
	public void operatorWordsDecideTheExpression() throws Exception {
		Map<String, Object> vars = MapUtils.newLinkedHashMap();
		vars.put("a", 2);
		vars.put("b", "'x'");
		JsEl el = new JsEl();
		assertTrue(el.parser("@a gt 1 and @b eq 'x'", vars));
		assertTrue(el.parser("@a lte 1 or not (@a neq 2)", vars));
		assertFalse(el.parser("@a gte 3 or @b neq 'x'", vars));
		assertFalse(el.parser("@a lt 2", vars));
		vars.put("ab", 5);
		assertTrue(el.parser("@ab gt 3 and @a eq 2", vars));
	}
}
