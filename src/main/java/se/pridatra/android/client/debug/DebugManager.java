/*
 * Provides two debug helpers: one copies the device log into files on external storage, the other
 * reports whether debug mode has been switched on by a saved favourite. startLogDump does all its
 * work on a new low-priority thread and returns at once. That thread runs logcat twice, first for
 * the main buffer and then for the events buffer, and writes each result to its own timestamped
 * file. isDebugModeEnabled returns false until Core can be obtained, and only then scans the
 * active favourites for a marker name.
 */
package se.pridatra.android.client.debug;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.pridatra.gps.Core;
import se.pridatra.model.Destinations;
import se.pridatra.model.Place;
import se.pridatra.core.request.FavouritesManager;

public final class DebugManager {

	public static void startLogDump() {

		Thread mThread = new Thread() {

			@Override
			public void run() {

				// Minimum priority lets reading and writing the whole log compete as little as
				// possible with the app's other threads.
				this.setPriority(Thread.MIN_PRIORITY);

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				// The time is read once, so the main and events files get the same suffix and can
				// be paired.
				Calendar cal = Calendar.getInstance();

				File sdCard = Environment.getExternalStorageDirectory();
				// Without an external storage path nothing is written and the thread ends here.
				if (sdCard == null) {
					Log.e("DebugManager", "No external path found, aborting");
					return;
				}

				File dir = new File(sdCard.getAbsolutePath() + "/Wisepilot/dumpLogs/");
				if (!dir.exists()) {
					// The result of mkdirs is not checked; if the directory is still missing,
					// opening the file below throws and the catch logs it.
					dir.mkdirs();
				}

				FileOutputStream file = null;
				StringBuilder log = new StringBuilder();

				try
				{

					// //////////////////////////////////
					// dump "big" logcat and write to
					// file
					// //////////////////////////////////

					File filename = new File(dir.getAbsolutePath() + "/logCat" + format.format(cal.getTime()) + ".log");

					StringBuilder cmd = new StringBuilder();
					cmd.append("logcat");
					// -d dumps the current buffer and exits, so the read loop reaches end of
					// stream instead of waiting for new lines; -v threadtime adds date, time,
					// process and thread ids to each line.
					cmd.append(" -d");
					cmd.append(" -v threadtime");

					Log.d("DebugManager", "cmd: " + cmd.toString());

					Process process = Runtime.getRuntime().exec(cmd.toString());
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

					String line;
					// The whole output is held in memory before the file is opened, so a failed
					// exec or read leaves no partial log file.
					while ((line = bufferedReader.readLine()) != null) {
						log.append(line);
						log.append("\n");
					}

					file = new FileOutputStream(filename);
					OutputStreamWriter outStreamWriter = new OutputStreamWriter(file);
					outStreamWriter.write(log.toString());
					outStreamWriter.flush();
				}
				catch (IOException ioe) {
					Log.e("Application", "Failed to write main logcat", ioe);
				}
				finally
				{
					// Closing here lets the second block reuse the same variable for its own
					// stream.
					closeQuietly(file);
				}

				try
				{
					// //////////////////////
					// dump event logcat
					// //////////////////////

					File filename = null;
					// A fresh builder is needed, otherwise the events file would start with the
					// whole main log.
					log = new StringBuilder();

					filename = new File(dir.getAbsolutePath() + "/logEvents" + format.format(cal.getTime()) + ".log");

					StringBuilder cmd = new StringBuilder();
					cmd.append("logcat");
					cmd.append(" -d");

					// -b events reads the events buffer instead of the default main buffer.
					cmd.append(" -b events");

					cmd.append(" -v threadtime");

					Log.d("DebugManager", "cmd2: " + cmd.toString());

					Process process = Runtime.getRuntime().exec(cmd.toString());

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

					String line;
					while ((line = bufferedReader.readLine()) != null) {
						log.append(line);
						log.append("\n");
					}

					file = new FileOutputStream(filename);
					OutputStreamWriter outStreamWriter = new OutputStreamWriter(file);
					outStreamWriter.write(log.toString());
					outStreamWriter.flush();
				}
				catch (IOException ioe) {
					Log.e("Application", "Failed to write events logcat", ioe);
				}
				finally
				{
					closeQuietly(file);
				}

			}

			// A close failure is only logged, so it cannot stop the events dump from running.
			private void closeQuietly(OutputStream output) {
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException ioe) {
					Log.w("DebugManager", "Failed to close file", ioe);
				}
			}
		};

		mThread.start();
	}

	public static boolean isDebugModeEnabled() {

		boolean isEnabled = false;

		try {

			Core.getInstance(); // throws a RuntimeException if Core is not instantiated yet
		}
		catch (RuntimeException ignore) {
			return isEnabled;
		}

		// Reached only once Core exists; active entries are read by index from 0 to activeCount
		// minus one.
		Destinations favoritesList = FavouritesManager.getStore();

		int count = favoritesList.activeCount();

		for (int i = 0; i < count; i++) {

			Place fav = favoritesList.getActive(i);

			// Favourites without a name are skipped; the match is exact and case-sensitive, and
			// the first match ends the scan.
			if (fav.getName() != null) {
				if (fav.getName().equals("GiveMeDebugMode")) {
					isEnabled = true;
					break;
				}
			}
		}
		
		return isEnabled;
	}
}
