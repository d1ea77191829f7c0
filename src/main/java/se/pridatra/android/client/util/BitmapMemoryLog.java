/*
 * Writes native-heap and Java-runtime memory figures to logcat under the tag BitmapMap, together
 * with the texture manager's description when one is given. Output is throttled through the static
 * lastLogTime, which every caller shares. The bitmap wrappers call the two mark hooks whenever
 * they decode, scale or recycle a bitmap, and those hooks have empty bodies.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;

import se.pridatra.android.client.opengl.TextureManager;

public final class BitmapMemoryLog {

	private static HashMap<Bitmap, String> bitmapNames = new HashMap<Bitmap, String> ();
	public static long lastLogTime = 0;
	
	// no-op hook
	public static void markAllocated() {
	}

	// no-op hook
	public static void markRecycled() {
	}

	public static void logMemory(Class clazz, TextureManager texMgr) {
		long now = System.currentTimeMillis();
		// log at most 1 time per 2 seconds
		if (now - lastLogTime > 2000) { 
			lastLogTime = now;
			
			// Converts bytes to megabytes, so 5,242,880 bytes prints as 5.00 once formatted with
			// exactly two decimals.
			Double mbAlloc = new Double(Debug.getNativeHeapAllocatedSize()) / new Double(1024*1024); 
			Double mbCap = new Double(Debug.getNativeHeapSize()) / (1024*1024);
			Double mbFree = new Double(Debug.getNativeHeapFreeSize()) / (1024*1024);
			
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);

			Log.d("BitmapMap", "bitmapfix: debug. =================================");
			// The caller's class name loses the client package prefix, so
			// se.pridatra.android.client.util.BitmapTile prints as util.BitmapTile.
			Log.d("BitmapMap", "bitmapfix: debug.heap native: allocated " + df.format(mbAlloc) + "MB of " + df.format(mbCap) + "MB (" + df.format(mbFree) + "MB free) in [" +  clazz.getName().replaceAll("se.pridatra.android.client.", "") + "]");
			Log.d("BitmapMap", "bitmapfix: debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
			Log.d("BitmapMap", "bitmapfix: nativeHeap:" + Debug.getNativeHeapAllocatedSize() + " nativeHeapFree:" + Debug.getNativeHeapFreeSize() +" nativeHeapSize:" + Debug.getNativeHeapSize());
			if (texMgr != null) {
				Log.d("BitmapMap", "bitmapfix: debug. " + texMgr.describe());
			}
		}
	}
}
