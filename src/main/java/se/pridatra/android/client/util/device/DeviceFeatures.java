package se.pridatra.android.client.util.device;

/**
 * How the device draws views best.
 */
public final class DeviceFeatures {

	/**
	 * A moving view that is not hardware accelerated is drawn from its drawing cache, which is
	 * faster on software rendering.
	 */
	public static final boolean useDrawingCache = true;

	private DeviceFeatures() {
	}
}
