package se.pridatra.android.client.util;

/**
 * Entry class for object caches (WeakHashMaps), with the time it was created
 * 
 */
final class TimedEntry {
	/**
	 * Instances are created with the current wall-clock time in milliseconds, so the timestamp
	 * follows system clock changes.
	 */
	public final Object value;
	public final long timestamp;
	
	TimedEntry(Object value) {
		this.value = value;
		this.timestamp = System.currentTimeMillis();
	}
}
