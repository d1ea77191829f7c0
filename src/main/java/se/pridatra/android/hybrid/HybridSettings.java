/*
 * Keeps the hybrid map settings in static fields and persists them as one record in ByteStore slot
 * 13. save() writes the record and load() reads it lazily once, so every getter of persisted state
 * calls load() before reading a field. isEnabled() settles the mode on first use: while the mode
 * is undecided (2) or enabled, it sets the storage root once and then fixes the mode from whether
 * HybridMap has data. setEnabled() first settles an undecided mode through isEnabled(), so its
 * comparison is made against a real 0 or 1.
 */
package se.pridatra.android.hybrid;

import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.platform.FileStorage;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;

public final class HybridSettings
{
	// 2: not yet decided, 1: enabled, 0: disabled
	private static byte mode = 2;
	private static boolean loaded;
	private static boolean enabled;
	private static String savedRoot;
	private static String storageName = "";
	private static String[] paths;
	private static boolean initialized = false;

	public static String getCacheDirectory()
	{
		return "Android/data/" + ((FileStorage)(AppServices.storage)).getPackageName() + "/files/hybrid/";
	}

	public static String getTempDirectory()
	{
		return "Android/data/" + ((FileStorage)(AppServices.storage)).getPackageName() + "/files/tmphybrid/";
	}
	
	public static String getDirectoryName() {
		return "hybrid";
	}

	/**
	 * Record order is int 0, mode, enabled flag, root (empty when disabled), storage name, path
	 * array; load() reads the same order, so both methods must change together. Null paths are
	 * written as an empty array, which load() turns back into null.
	 */
	public static synchronized void save()
	{
		ProtocolWriter store = new ProtocolWriter();

		try
		{
			store.writeInt(0);
			store.writeByte(mode);
			store.writeBoolean(enabled);
			store.writeString(enabled ? savedRoot : "");
			store.writeString(storageName);
			store.writeStringArray((paths != null) ? paths : new String[0]);
			ByteStore.store(13, store.toByteArray(), true);
		}
		catch (Exception e)
		{
			AppServices.logger.log("Save hybrid settings failed; " + e.getMessage());
		}
	}

	/**
	 * Not synchronized itself; each caller is a synchronized method, which guards the static
	 * fields.
	 */
	private static void load()
	{
		if (!loaded)
		{
			byte[] data = ByteStore.load(13);

			if (data != null)
			{
				CountingDataInputStream store = new CountingDataInputStream(data, false);

				try
				{
					store.readInt();

					byte modeSaved = store.readByte();
					boolean enabledSaved = store.readBoolean();
					String rootSaved = store.readString();
					String storageNameSaved = store.readString();
					String[] pathsTmp = store.readStringArray();
	
					// Fields are assigned only after every read succeeds, so a truncated record
					// leaves the previous values in place.
					paths = (pathsTmp.length > 0) ? pathsTmp : null;
					enabled = enabledSaved;
					savedRoot = enabled ? rootSaved : null;
					storageName = storageNameSaved;
					mode = modeSaved;
				}
				catch (Exception e)
				{
					AppServices.logger.log("Read hybrid settings failed; " + e.getMessage());
				}
			}
			// Set even when the record is missing or unreadable, so a bad record is not re-read on
			// every call.
			loaded = true;
		}
	}
	
	/**
	 * Returns the saved root when it equals the external storage directory, ignoring case,
	 * otherwise that directory itself; on QNX the start value is null, but the fallback below
	 * still yields the directory.
	 */
	public static String getStoragePath() {
		String[] cardPaths = { Environment.getExternalStorageDirectory().toString() };
		
		String rootMatch = getRoot(); 
		String currentCard = cardPaths[0];
		if(Application.isQnx) {
			currentCard = null;
		}
		for(int i = 0; rootMatch != null &&  i < cardPaths.length && (rootMatch != null); i++) {
			AppServices.logger.log("Cardpaths: " + cardPaths[i]);
			AppServices.logger.log("savedRoot: " + rootMatch);
			if(rootMatch.equalsIgnoreCase(cardPaths[i])) {
				currentCard = rootMatch;
				AppServices.logger.log("Root: " + rootMatch);
				break;
			}
		}


		if(currentCard == null && cardPaths.length > 0) {
			currentCard = cardPaths[0];
			AppServices.logger.log("Root: " + currentCard);
		}

		return currentCard;
	}

	public static synchronized boolean isEnabled()
	{
		Core core = Core.getInstance();

		if (core.preferences.hasHbrd)
		{
			load();

			boolean value = false;

			// In demo mode a stored 0 is ignored and the answer follows the map data.
			if (mode == 2 || mode == 1 || UserSettings.getInstance().isDemoMode())
			{
				// Runs once per process; setRoot() also sets enabled and saves, so the root
				// becomes visible to getRoot().
				if(!initialized) {
					if(Application.isQnx) {
						setRoot(getStoragePath());
					} else {
						setRoot("sdcard");
					}
				  
					initialized = true;
				}
				boolean hasMap = HybridMap.getInstance().hasData();

				// Only an undecided or enabled mode is rewritten; a demo-mode 0 stays 0 while the
				// returned value still follows hasMap.
				if (mode == 2 || mode == 1)
					mode = (byte)((hasMap) ? 1 : 0);
				value = hasMap;
			}
			else
			{
				value = (mode == 1);
			}
			return value;
		}
		else
		{
			return false;
		}
	}

	public static synchronized void setEnabled(boolean value)
	{
		UserSettings settings = UserSettings.getInstance();
		Core core = Core.getInstance();

		// Without the hbrd preference, or in demo mode, the call does nothing.
		if (core.preferences.hasHbrd && !settings.isDemoMode())
		{
			if (mode == 2)
				isEnabled();

			// Turning off from enabled shuts the map down asynchronously before the mode changes.
			if (mode == 1 && !value)
				HybridMap.getInstance().shutdownAsync();

			byte newMode = (byte)((value) ? 1 : 0);

			// Saves only on an actual change.
			if (mode != newMode)
			{
				mode = newMode;
				save();
			}
		}
	}

	public static synchronized String getRoot()
	{
		load();
		return enabled ? savedRoot : null;
	}

	public static synchronized void setRoot(String root)
	{
		if (root != null)
		{
			enabled = true;
			savedRoot = root;
			save();
		}
	}

	public static synchronized String getStorageName()
	{
		load();
		return storageName;
	}

	public static synchronized void refreshStorageName()
	{
		storageName = Utils.urlEncode(AppServices.config.getSubtitle());
		save();
	}

	/**
	 * Neither synchronized nor saved; the cleared name is persisted only by the next save().
	 */
	public static void clearStorageName()
	{
		storageName = "";
	}

	/**
	 * When the hybrid maps were last updated: the newest change of a file in the map directory,
	 * as a date; null when there are no maps.
	 */
	public static synchronized String getLastUpdated()
	{
		String root = getRoot();
		if (root == null)
			return null;
		// listFiles() gives null when the directory is missing, and a zero result (no files)
		// becomes null rather than a date.
		File[] files = new File(root, getCacheDirectory()).listFiles();
		long newest = 0;
		if (files != null)
			for (File file : files)
				newest = Math.max(newest, file.lastModified());
		return newest == 0 ? null : DateFormat.getDateInstance().format(new Date(newest));
	}

	public static synchronized String[] getPaths()
	{
		load();
		return paths;
	}

	public static synchronized void setPaths(String[] pathsTmp)
	{
		paths = pathsTmp;
		save();
	}

}
