package org.hw.sml.support.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.hw.sml.tools.IOUtils;

/**
 * Reversible text encryption (AES with a key built into the class), written as hex so that it
 * can go into a url path or query unescaped. The same text always gives the same token.
 */
public class CyptoUtils {
	private static final String KEY = "org.hw.sml.support.security.CyptoUtils";

	/**
	 * the hex token of plain
	 */
	public static String encode(String plain) {
		return encode(plain, KEY);
	}

	/**
	 * the hex token of authkey, encrypted with a key derived from author
	 */
	public static String encode(String authkey, String author) {
		try {
			return IOUtils.parseByte2HexStr(cipher(Cipher.ENCRYPT_MODE, author).doFinal(authkey.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * the text of a token made by encode(String); a token that cannot be decoded comes back unchanged
	 */
	public static String decode(String token) {
		// Ciphertext is whole 16-byte AES blocks, so a token is a positive multiple of 32 hex
		// digits; other text comes back as it is.
		if (token == null || !token.matches("([0-9A-Fa-f]{32})+")) return token;
		try {
			// Decrypts with the built-in key only, as encode(String) uses.
			return new String(cipher(Cipher.DECRYPT_MODE, KEY).doFinal(IOUtils.parseHexStr2Byte(token)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return token;
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		// The AES-128 key is the first 16 bytes of the key text's SHA-256 digest, so any text
		// length works.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}
}
