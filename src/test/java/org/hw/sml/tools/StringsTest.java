package org.hw.sml.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringsTest {

	@Test
	public void splitTokenKeepsBracketedFieldWhole() {
		assertArrayEquals(new String[] { "meta", "allow-times", "(* * 8-19 ? * 2-5:aa,cc)", "on" },
				new Strings("meta allow-times (* * 8-19 ? * 2-5:aa,cc) on").splitToken(' ', '(', ')'));
		// runs of separators give no empty tokens
		assertArrayEquals(new String[] { "output", "0.0.0.0/0", "(80, 443)", "accept" },
				new Strings("output  0.0.0.0/0 (80, 443) accept ").splitToken(' ', '(', ')'));
	}

	@Test
	public void matchSubStringGivesGroupsOrWholeMatch() {
		assertArrayEquals(new String[] { "ftp", "12" }, RegexUtils.matchSubString("^/(\\w+)/(\\d+)$", "/ftp/12"));
		// no groups: a match still yields the matched text, so callers can test length > 0
		assertArrayEquals(new String[] { "data.log" }, RegexUtils.matchSubString(".*\\.log", "data.log"));
		assertEquals(0, RegexUtils.matchSubString(".*\\.log", "data.csv").length);
		assertEquals(0, RegexUtils.matchSubString("^/(\\w+)/(\\d+)$", "/ftp/x").length);
	}
}
