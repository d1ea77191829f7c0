package se.pridatra.android.client.util.compat;

import android.os.Build;

/**
 * Features that depend on the Android version the program runs on.
 */
public final class ApiLevel {

	/** Views have an over-scroll mode (Android 2.3 on). */
	public static final boolean supportsOverScroll = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

	private ApiLevel() {
	}
}
