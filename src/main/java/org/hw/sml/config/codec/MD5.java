package org.hw.sml.config.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text's UTF-8 bytes as 32 lowercase hex characters; the id by which a config client and
 * server tell whether a config changed.
 */
public class MD5 {

	private static final MD5 instance = new MD5();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static MD5 getInstance() {
		return instance;
	}

	public String getMD5String(String s) {
		try {
			// A new MessageDigest on each call lets the one shared instance serve many threads.
			byte[] bs = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			char[] cs = new char[bs.length * 2];
			for (int i = 0; i < bs.length; i++) {
				// The high nibble comes first; & 0xf drops the sign extension of negative bytes,
				// so byte 0xA5 gives "a5".
				cs[i * 2] = HEX[(bs[i] >> 4) & 0xf];
				cs[i * 2 + 1] = HEX[bs[i] & 0xf];
			}
			return new String(cs);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
