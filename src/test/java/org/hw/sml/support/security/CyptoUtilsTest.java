package org.hw.sml.support.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.hw.sml.tools.Urls;
import org.junit.Test;

public class CyptoUtilsTest {

	/**
	 * The websocket principal: encoded by the client side, decoded and parsed by the server side.
	 */
	@Test
	public void principalRoundTrip() {
		String token = CyptoUtils.encode("ss://127.0.0.1:8080/1");
		assertTrue(token.matches("[0-9A-F]+"));
		assertEquals(token, CyptoUtils.encode("ss://127.0.0.1:8080/1"));
		Urls urls = Urls.newUrls(CyptoUtils.decode(token));
		assertEquals("127.0.0.1", urls.getHost());
		assertEquals(8080, urls.getPort());

		String text = "defJt.表名 ü";
		assertEquals(text, CyptoUtils.decode(CyptoUtils.encode(text)));
		assertEquals("", CyptoUtils.decode(CyptoUtils.encode("")));

		String auth = CyptoUtils.encode("key", "author");
		assertTrue(auth.matches("[0-9A-F]+"));
		assertEquals(auth, CyptoUtils.encode("key", "author"));
		assertNotEquals(auth, CyptoUtils.encode("key", "other"));
	}

	/**
	 * Tokens that cannot be decoded come back unchanged.
	 */
	@Test
	public void undecodable() {
		assertNull(CyptoUtils.decode(null));
		assertEquals("defJt.T_USER", CyptoUtils.decode("defJt.T_USER"));
		String token = CyptoUtils.encode("abc");
		assertEquals(token + "0", CyptoUtils.decode(token + "0"));
		String otherKey = CyptoUtils.encode("abc", "author");
		assertEquals(otherKey, CyptoUtils.decode(otherKey));
	}
}
