/*
 * Reads, writes and clears byte blobs keyed by an int through the app storage service; every
 * method is synchronized on the class, and removal writes null.
 */
package se.pridatra.util;

import se.pridatra.palette.api.AppServices;

public final class ByteStore {

	public static Object lock = new Object();

	public static synchronized void store(int storeMode, byte[] data, boolean recent) {
		AppServices.storage.putBlob(storeMode, data);
	}

	public static synchronized void remove(int storeMode) {
		AppServices.storage.putBlob(storeMode, null);
	}

	public static synchronized byte[] load(int storeMode) {
		return AppServices.storage.readBlob(storeMode);
	}
}
