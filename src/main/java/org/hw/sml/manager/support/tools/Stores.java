package org.hw.sml.manager.support.tools;

import org.hw.sml.manager.support.store.NativeStore;
import org.hw.sml.manager.support.store.Store;

public class Stores {
	private static Store store;

	/**
	 * the store of this process, a file store under ${user.dir}/store/ made on first use
	 */
	public static synchronized Store currentStore() {
		// Synchronized so that only one NativeStore is ever built.
		if (store == null) {
			store = new NativeStore().init();
		}
		return store;
	}
}
