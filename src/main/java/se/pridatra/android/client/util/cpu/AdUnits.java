package se.pridatra.android.client.util.cpu;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * What the device and its Android version offer the program, decided once from the running
 * system: the GL calls with buffer offsets, the action bar's look and search suggestion flags,
 * a large screen; and the ad switches.
 */
public final class AdUnits {

	/** GLES20's glVertexAttribPointer and glDrawElements with buffer offsets (Android 2.3 on). */
	public static final boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

	/** The dark action bar of Android 3 on, which takes the inverted search icons. */
	public static final boolean inverted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/** Search suggestions may carry the flags column (Android 3 on). */
	public static final boolean hasFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/** The title bar shows on versions without an action bar. */
	public static final boolean showTitleBar = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

	/** The action bar's home button can be enabled (Android 4 on). */
	public static final boolean enableHomeButton = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/** A large or extra large screen. */
	public static final boolean largeScreen = (Resources.getSystem().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

	/** Ads are shown in the lists that hold them. */
	public static final boolean adsEnabled = true;

	/** Ad requests ask for the extended (default) ad unit. */
	public static final boolean defaultUnit = true;

	/** Logs the download streams. */
	public static final boolean debug = false;

	private AdUnits() {
	}

	/** The CPU description of /proc/cpuinfo, or the build's ABI when it cannot be read. */
	public static String getCpuInfo() {
		StringBuilder info = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				info.append(line).append('\n');
			}
		} catch (IOException e) {
			info.append("ABI: ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		return info.toString();
	}
}
