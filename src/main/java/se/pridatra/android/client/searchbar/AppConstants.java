/*
 * Holds the package name from which both search providers build their content authorities.
 */
package se.pridatra.android.client.searchbar;

public final class AppConstants {
	public static String appPackage = "org.microemu.android.se.pridatra.lp.WisepilotSE";
}
