/*
 * Reads and writes debug switches and debug connection values kept in the app's default shared
 * preferences. A single lazily created instance holds both the preferences and one editor that
 * every setter reuses. Each setter commits right away, so the value is saved when the call
 * returns. Getters fall back to fixed defaults when a key is absent, and toString lists every
 * stored entry as text for logging.
 */
package se.pridatra.android.client.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class DebugSettings {
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private static DebugSettings instance;

	/**
	 * Synchronized so that two first calls on different threads cannot create two instances; the
	 * context passed on later calls is ignored.
	 */
	public synchronized static DebugSettings getInstance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's, so the long-lived
			// singleton does not hold on to an activity.
			instance = new DebugSettings(context.getApplicationContext());
		}

		return instance;
	}

	private DebugSettings(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor serves the object's whole life; since each setter puts one value and commits,
		// no edits are left pending between calls.
		editor = preferences.edit();
	}

	public boolean isDebug() {
		// Every is...Debug flag defaults to false, so with nothing stored all debug features are
		// off.
		return preferences.getBoolean("wisepilot.debug", false);
	}

	public void setDebug(boolean isDebug) {
		// Stores the given value.
		editor.putBoolean("wisepilot.debug", isDebug).commit();
	}

	public boolean isGuidanceDebug() {
		return preferences.getBoolean("wisepilot.debug.guidance", false);
	}

	public boolean isMemoryDebug() {
		return preferences.getBoolean("wisepilot.debug.memory", false);
	}

	public boolean isNetworkDebug() {
		return preferences.getBoolean("wisepilot.debug.network", false);
	}

	public boolean isFpsDebug() {
		return preferences.getBoolean("wisepilot.debug.fps", false);
	}

	public boolean isRouteDebug() {
		return preferences.getBoolean("wisepilot.debug.route", false);
	}

	public boolean isSoundDebug() {
		return preferences.getBoolean("wisepilot.debug.sound", false);
	}

	public boolean isHomeLayoutDebug() {
		return preferences.getBoolean("wisepilot.debug.home_layout", false);
	}

	public boolean isGeneralDebug() {
		return preferences.getBoolean("wisepilot.debug.general", false);
	}

	public boolean isTrafficDebug() {
		return preferences.getBoolean("wisepilot.debug.traffic", false);
	}

	public boolean isFileCrashDebug() {
		return preferences.getBoolean("wisepilot.debug.file_crash", false);
	}

	public boolean isNotificationDebug() {
		return preferences.getBoolean("wisepilot.debug.notification", false);
	}

	public boolean isAdsDebug() {
		return preferences.getBoolean("wisepilot.debug.ads", false);
	}

	public boolean isSuggestionsDebug() {
		return preferences.getBoolean("wisepilot.debug.suggestions", false);
	}

	public void setAcraDisabled(boolean disable) {
		// Stores the given value.
		editor.putBoolean("acra.disable",disable).commit();
	}

	public void setIpAddress(String ipAddress) {
		editor.putString("wisepilot.debug.ip_address", ipAddress).commit();
	}

	public void setPort(int port) {
		editor.putInt("wisepilot.debug.port", port).commit();
	}

	public String getIpAddress() {
		return preferences.getString("wisepilot.debug.ip_address", "127.0.0.1");
	}

	public int getPort() {
		return preferences.getInt("wisepilot.debug.port", 28474);
	}

	public int getNotificationsSeverity() {
		// The value is stored as a string and parsed here; a missing key gives 1, and a
		// non-numeric stored value throws NumberFormatException.
		return Integer.parseInt(preferences.getString("wisepilot.debug.notifications.severity", "1"));
	}

	public int getNotificationsType()
	{

		// Same parsing as the severity: a missing key gives 0, and non-numeric text throws.
		return Integer.parseInt(preferences.getString("wisepilot.debug.notifications.type", "0"));
	}

	public String getFlowText()
	{

		return preferences.getString("wisepilot.debug.notifications.flow_text", "");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// The TreeMap orders sections by name; only "default" is added, so the output is a single
		// block.
		Map<String,SharedPreferences> preferenceList = new TreeMap<>();
		preferenceList.put("default",preferences);

		Iterator<String> it = preferenceList.keySet().iterator();

		while (it.hasNext()) {
			String section = it.next();
			SharedPreferences sp = preferenceList.get(section);

			if (sp != null) {
				Map<String,?> allEntries = sp.getAll();

				if ((allEntries != null) && (allEntries.size() > 0)) {

					Iterator<String> kit = allEntries.keySet().iterator();

					while (kit.hasNext()) {
						String key = kit.next();

						// A null value is printed as the text null rather than calling toString on
						// it.
						if (allEntries.get(key) != null) {

							// For example, a stored debug flag of true gives the line
							// default.wisepilot.debug=true.
							builder.append(section).append('.').append(key)
							.append('=').append(allEntries.get(key).toString())
							.append("\n");
						}
						else {
							builder.append(section).append('.').append(key)
							.append('=').append("null\n");
						}
					}
				}
				else {
					// A store with no entries gives the single line default=empty.
					builder.append(section).append('=').append("empty\n");
				}
			}
			else {
				builder.append("null\n");
			}

			// A blank line ends each section.
			builder.append('\n');
		}

		return builder.toString();
	}
}
