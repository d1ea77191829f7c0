/*
 * Receives traffic status, object and event updates and connection changes through abstract
 * callbacks, and maps notification type indexes to codes.
 */
package se.pridatra.model;

import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.util.SpeedWarning;

public abstract class NotificationHandler {
	// code for each notification type, indexed by type
	private static int[] typeCodes = new int[] {
		   10,
			8,
			6,
			5,
			2,
			4,
			3,
		   15
	};

	/**
	 * Looks the code up by index, so type 2 gives 6. A type of 8 or more throws
	 * IllegalArgumentException, while a negative type fails on the array access.
	 */
	public static int codeFor(int type) {
		if (type >= typeCodes.length) {
			throw new IllegalArgumentException("Illegal notification type: " + type);
		} else {
			return typeCodes[type];
		}
	}

	public abstract void onStatus(TrafficHeader status);
	public abstract void onObjectAdded(TrafficMessage notification);
	public abstract void onEventAdded(SpeedWarning notification);
	public abstract void onObjectRemoved(TrafficMessage notification);
	public abstract void onEventRemoved(SpeedWarning notification);
	public abstract void onEventChanged(SpeedWarning notification);
	public abstract void onConnected();
	public abstract void onDisconnected();
}
