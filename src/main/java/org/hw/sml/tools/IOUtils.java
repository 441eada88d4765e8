package org.hw.sml.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * stream, file and hex helpers
 */
public class IOUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * closes anything with a close() method; null and every error are ignored
	 */
	public static void safeClose(Object o) {
		if (o == null) return;
		// Throwable is caught, so even Errors from close are swallowed.
		try {
			// Other types are closed by reflection, through a public no-argument close().
			if (o instanceof AutoCloseable) {
				((AutoCloseable) o).close();
			} else {
				Method close = o.getClass().getMethod("close");
				close.setAccessible(true);
				close.invoke(o);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * deletes the file, or the directory with all it holds (links are removed, not followed); errors are ignored
	 */
	public static void safeDeleteFile(File f) {
		if (f == null) return;
		// A link to a directory is removed as a link and its target is left alone. listFiles()
		// gives null for plain files.
		File[] children = java.nio.file.Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null) {
			for (File child : children) {
				safeDeleteFile(child);
			}
		}
		// A directory can only be deleted once it is empty, hence the children first.
		f.delete();
	}

	/**
	 * copies is into os until the end and flushes; closes neither
	 */
	public static long copy(OutputStream os, InputStream is) throws IOException {
		byte[] buf = new byte[8192];
		long count = 0;
		for (int n; (n = is.read(buf)) != -1; count += n) {
			os.write(buf, 0, n);
		}
		os.flush();
		return count;
	}

	public static String toString(InputStream is) throws IOException {
		return toString(is, "UTF-8");
	}

	public static String toString(InputStream is, String charset) throws IOException {
		return new String(toBytes(is, charset), charset);
	}

	/**
	 * all bytes of the stream; the charset is not used
	 */
	public static byte[] toBytes(InputStream is, String charset) throws IOException {
		if (is == null) throw new IOException("no input stream");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(bos, is);
		return bos.toByteArray();
	}

	/**
	 * upper-case hex, two characters a byte
	 */
	public static String parseByte2HexStr(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			// b >> 4 sign-extends negative bytes, so & 0xF keeps only the high nibble: -1 gives
			// "FF".
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * the bytes of hex text in either case; null for null or empty text
	 */
	public static byte[] parseHexStr2Byte(String hex) {
		if (hex == null || hex.isEmpty()) return null;
		// An odd trailing character is ignored ("abc" gives the single byte 0xAB). Non-hex
		// characters throw NumberFormatException.
		byte[] bs = new byte[hex.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bs;
	}
}
