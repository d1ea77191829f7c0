/*
 * Stores Streamable objects in an Android Bundle as the byte arrays a ProtocolWriter produces.
 * They are rebuilt by instantiating the requested class and letting it read itself back. Arrays
 * are spread over keys that carry an index suffix, and they are read back until the first missing
 * index.
 */
package se.pridatra.android.client.util;

import android.os.Bundle;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import se.pridatra.palette.api.AppServices;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

public final class BundleSerializer {
	
	public static void putStreamable(Bundle data, String key, Streamable object) throws IOException {
		ProtocolWriter output = new ProtocolWriter();
		if (object != null) {
			object.write(output);
		}
		
		// A null object still stores the writer's output with nothing written in it, so the key
		// exists afterwards.
		data.putByteArray(key, output.toByteArray());
	}
	
	public static <T> T getStreamable(Bundle data, String key, Class<T> clazz) throws IOException {
		byte[] raw = data.getByteArray(key);
		if (raw == null) {
			return null;
		}
		
		Streamable copy = null;
		CountingDataInputStream input = new CountingDataInputStream(raw, false); 
		try {
			// clazz needs an accessible no-argument constructor. If instantiation fails, the error
			// is logged and null is returned; read errors propagate as IOException.
			copy = ((Streamable) clazz.newInstance()).read(input);
		} catch (InstantiationException e) {
			AppServices.logger.logError("Failed to clone from stream for " + clazz.getName(), e);
		} catch (IllegalAccessException e) {
			AppServices.logger.logError("Failed to clone from stream for " + clazz.getName(), e);
		}
		
		@SuppressWarnings("unchecked")
		T typed = (T) copy;
		return typed;
	}
	
	public static void putStreamableArray(Bundle data, String key, Streamable[] array) throws IOException {
		if (array != null && array.length > 0) {
			for (int i = 0; i < array.length; i++) {
				// Element i goes under key+i, so key "pts" with three elements fills pts0, pts1
				// and pts2. An empty or null array stores nothing.
				putStreamable(data, key + i, array[i]);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] getStreamableArray(Bundle data, String key, Class<T> clazz) throws IOException {
		Vector<T> v = new Vector<T>();
		
		int i = 0;
		T next;
		// Reading stops at the first absent index. When nothing is found, the method returns null
		// rather than an empty array.
		while ((next = getStreamable(data, key + i++, clazz)) != null) {
			v.add(next);
		}
		
		T[] a = null;
		if (v.size() > 0) {
			a = (T[]) Array.newInstance(clazz, v.size());
			for (i = 0; i < v.size(); i++) {
				a[i] = v.get(i);
			}
		}
		
		return a;
	}

}
