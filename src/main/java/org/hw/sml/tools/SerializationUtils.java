package org.hw.sml.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java object serialization to and from bytes; null stays null, failures are unchecked
 */
public class SerializationUtils {

	public static byte[] serialize(Serializable o) {
		if (o == null) return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			// close() flushes the object stream into bos before the bytes are taken.
			oos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			// Checked failures, such as NotSerializableException, are rethrown unchecked.
			throw new IllegalStateException("serialize failed: " + e, e);
		}
	}

	public static Object deserialize(byte[] bs) {
		if (bs == null) return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bs));
			try {
				// Every class named in the bytes must be on the classpath, else
				// ClassNotFoundException is wrapped.
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("deserialize failed: " + e, e);
		}
	}
}
