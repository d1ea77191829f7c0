package se.pridatra.util;

import se.pridatra.palette.api.AppServices;

public final class ByteStore {

	public static Object lock = new Object();

	public static synchronized void store(int storeMode, byte[] data, boolean recent) {
		AppServices.byteStore.store(storeMode, data);
	}

	public static synchronized byte[] load(int storeMode) {
		byte[] data = AppServices.byteStore.load(storeMode);
		return data;
	}
}
