/*
 * Accepts a file name only when it starts with "android_gps_" and ends with ".log".
 */
package se.pridatra.android.client.location;

import java.io.File;
import java.io.FilenameFilter;

final class GpsLogFilenameFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String filename) {
		return filename.startsWith("android_gps_") && filename.endsWith(".log");
	}
}
