/*
 * Defines classes from raw bytes, with this class's own loader as parent.
 */
package org.hw.sml.support.vm;

public class HotSwapClassloader extends ClassLoader {

	public HotSwapClassloader() {
		super(HotSwapClassloader.class.getClassLoader());
	}

	public Class<?> loadByte(byte[] classByte) {
		// A null name lets defineClass take the class name from the bytes.
		return loadByte(null, classByte);
	}

	public Class<?> loadByte(String name, byte[] classByte) {
		return defineClass(name, classByte, 0, classByte.length);
	}

}
