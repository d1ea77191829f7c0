package se.pridatra.android.client.util;

import java.util.WeakHashMap;

public final class ObjectStash {
	public static String dataPackage = "se.pridatra.data";
    
    private static WeakHashMap<Integer, Object> objectCache = new WeakHashMap<Integer, Object>();

    private static int lastId = -1;
    
    /**
     * Synchronized so concurrent callers never get the same handle; handles start at 0 and count
     * up, wrapping negative after Integer.MAX_VALUE stores.
     */
    public static synchronized int store(Object x) {
    	++lastId;
    	objectCache.put(lastId, new TimedEntry(x));
    	return lastId;
    }
    
    /**
     * A handle can be fetched once only, because the entry is removed; a second fetch or an
     * unknown handle yields null.
     */
    public static Object fetch(int handle) {
        TimedEntry entry = (TimedEntry) objectCache.remove(handle);
        return entry != null ? entry.value : null;
    }
}
