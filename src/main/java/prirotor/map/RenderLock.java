package prirotor.map;

import prirotor.config.DataListener;

/**
Can be used to wait for a render event.
*/
public final class RenderLock {
	/** The global listener for events, or null. */
	private static DataListener renderer;
	/** The object that can be locked to wait for a rendering event. */
	public final static Object lock = new Object();
	
	/**
	Sends the lock object to the global listener, if any.
	*/
	public static synchronized void refresh() {
		if (renderer != null) {
			// Listeners can wait on the lock object to be woken when rendering is refreshed.
			renderer.onEvent(lock, null, null, null);
		}
	}
}
