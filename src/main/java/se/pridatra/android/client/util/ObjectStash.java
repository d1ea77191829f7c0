/*
 * Hands out increasing int handles for stored objects; fetch returns each object once by removing
 * it, and an unknown or already fetched handle gives null.
 */
package se.pridatra.android.client.util;

import java.util.HashSet;
import java.util.WeakHashMap;

public final class ObjectStash {
	public static String dataPackage = "se.pridatra.data";
    
    private static WeakHashMap<Integer, Object> objectCache = new WeakHashMap<Integer, Object>();

    /**
     * Holds each live key strongly, so the WeakHashMap keeps the entry until fetch.
     */
    private static HashSet<Integer> liveKeys = new HashSet<Integer>();

    private static int lastId = -1;
    
    public static synchronized int store(Object x) {
    	++lastId;
    	Integer key = Integer.valueOf(lastId);
    	liveKeys.add(key);
    	objectCache.put(key, new TimedEntry(x));
    	return lastId;
    }
    
    public static Object fetch(int handle) {
        TimedEntry entry = (TimedEntry) objectCache.remove(handle);
        liveKeys.remove(handle);
        return entry != null ? entry.value : null;
    }
}
