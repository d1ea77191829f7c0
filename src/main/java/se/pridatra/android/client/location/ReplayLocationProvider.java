/*
 * Replays a recorded file as a location source, delegating provider lists, listener registration,
 * start and stop to a LocationRecordPlayer built from the static replayPath. The path-taking
 * constructor overwrites that shared static, so a later no-argument construction reuses the same
 * path until startGpsThread clears it to null.
 */
package se.pridatra.android.client.location;

import android.location.LocationListener;
import android.os.Looper;

import java.util.List;

public final class ReplayLocationProvider extends LocationHandler {

	private LocationRecordPlayer player;
	private static String replayPath;

	public static void startGpsThread() {
		replayPath = null;
	}

	public ReplayLocationProvider() {
		super(null);
		player = new LocationRecordPlayer(replayPath);
	}
	
	public ReplayLocationProvider(String path) {
		super(null);
		replayPath = path;
		player = new LocationRecordPlayer(replayPath);
	}

	@Override
	final List<String> getProviders() {
		return player.getProviders();
	}

	@Override
	final void requestUpdates(boolean gpsEnabled, boolean networkEnabled, LocationListener listener) {
		if(gpsEnabled){
			Looper.getMainLooper();
			player.setListener("gps", listener);
		}
		
		if(networkEnabled){
			Looper.getMainLooper();
			player.setListener("network", listener);
		}

		player.start();
	}

	@Override
	public final void stopUpdates() {
		player.stop();
	}
	
}
