/*
 * Reads a semicolon-separated location recording on its own thread and feeds it into the player's
 * locations queue in batches. Each pass tops that queue up to 20 entries and then sleeps one
 * second. This repeats until the player's stopped flag is set, the file ends or the thread is
 * interrupted. Only lines whose second field is "LocationChange" become TimestampedLocation
 * objects, and the first such line's timestamp is stored as the player's recordStart.
 */
package se.pridatra.android.client.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import se.pridatra.palette.api.AppServices;

final class LocationRecordReader implements Runnable {

	private File file;

	final LocationRecordPlayer player;

	public LocationRecordReader(LocationRecordPlayer player, String replayPath) {
		this.player = player;
		file = new File(replayPath);
		AppServices.logger.log(this + ": File for replay " + replayPath);
	}

	@Override
	public final void run() {
		if (file.canRead()) {
			BufferedReader reader = null;
			String line = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				LocationRecordPlayer.TimestampedLocation nextLocation;
				while (!player.stopped) {
					while (player.locations.size() < 20
							&& (line = reader.readLine()) != null) {
						String[] fields = line.split(";");
						// Field layout: 0 is the recording timestamp, 1 the event type, 2 the
						// location time, and 3 is passed to the TimestampedLocation constructor.
						// Latitude and longitude are at 4 and 5. Flag/value pairs follow at 6-7
						// for accuracy, 8-9 for altitude, 10-11 for bearing and 12-13 for speed,
						// and each value is applied only when its flag parses as true.
						if (fields.length > 3
								&& "LocationChange".equals(fields[1])) {
							nextLocation = player.new TimestampedLocation(
									fields[3]);
							nextLocation.timestamp = Long.parseLong(fields[0]);
							// -1 means no start has been seen yet, so only the first
							// LocationChange line of the file sets recordStart.
							if (player.recordStart == -1) {
								player.recordStart = nextLocation.timestamp;
							}
							nextLocation.setTime(Long.parseLong(fields[2]));
							if (fields.length > 5) {
								nextLocation.setLatitude(Double
										.parseDouble(fields[4]));
								nextLocation.setLongitude(Double
										.parseDouble(fields[5]));
							}
							if (fields.length > 7
									&& Boolean.parseBoolean(fields[6])) {
								nextLocation.setAccuracy(Float
										.parseFloat(fields[7]));
							}
							if (fields.length > 9
									&& Boolean.parseBoolean(fields[8])) {
								nextLocation.setAltitude(Double
										.parseDouble(fields[9]));
							}
							if (fields.length > 11
									&& Boolean.parseBoolean(fields[10])) {
								nextLocation.setBearing(Float
										.parseFloat(fields[11]));
							}
							if (fields.length > 13
									&& Boolean.parseBoolean(fields[12])) {
								nextLocation.setSpeed(Float
										.parseFloat(fields[13]));
							}
							player.locations.add(nextLocation);
						}
					}
					// A null line means readLine reached end of file, so reading stops instead of
					// sleeping and polling again.
					if (line == null) {
						reader.close();
						AppServices.logger.log(this + ": Reached last line");
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// interrupted: stop reading
						Thread.currentThread().interrupt();
						break;
					}
				}
				AppServices.logger.log(this + ": Reader finished");
			} catch (Exception ex) {
				AppServices.logger.logError(this + ": Failed reading location recording", ex);
			} finally {
				try {
					// This also runs after the close at end of file; closing a BufferedReader a
					// second time has no effect.
					reader.close();
				} catch (Exception ex) {
					//nothing to do
				}
			}
		} else {
			AppServices.logger.log(this + ": Location recording not readable");
		}
	}
}
