/*
 * Runs on a background thread that drains LocationHandler's location queue and turns each Android
 * Location into a GpsFix for the navigation core. Each pass polls for up to 1.2 s.
 * Network-provider locations go to Core's event sink and skip the rest of the pass. GPS locations
 * get speed, heading and time added, and are then passed to LocationTracker unless a route is
 * active; poll timeouts are passed on the same way as status-1 fixes. The loop runs only while the
 * volatile running flag is set, so start must be called before the thread begins, and stop plus an
 * interrupt ends it.
 */
package se.pridatra.android.client.location;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.platform.LocationTracker;
import se.pridatra.gps.Core;
import se.pridatra.model.GpsFix;

final class GpsWorker implements Runnable {

	/**
	 * Volatile so that a stop() call from another thread is seen by the loop on its next check.
	 */
	private volatile boolean running;

	final LocationHandler handler;

	GpsWorker(LocationHandler handler) {
		this.handler = handler;
		this.running = false;
	}

	public void stop() {
		this.running = false;
	}

	public void start() {
		this.running = true;
	}

	public void run() {
		while(running){
			try {
				// Returns null after 1200 ms with nothing queued. That null still yields a
				// status-1 fix below, so the tracker hears about a missing signal roughly every
				// 1.2 s, and the null is also stored as LocationTracker.lastLocation.
				Location location = handler.locationQueue.poll(1200, TimeUnit.MILLISECONDS);
				LocationTracker.lastLocation = location;

				GpsFix fix = new GpsFix();
				if (location != null) {
					fix.latitude = (float) location.getLatitude();
					fix.longitude = (float) location.getLongitude();
					if (location.hasAccuracy()) {
						fix.age = (int) location.getAccuracy();
						fix.rank = (int) location.getAccuracy();
					}
					if (location.hasAltitude()) {
						fix.flags = (int) location.getAltitude();
					}
					if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
						// post network based location
						fix.status = 0;
						Core.getInstance().events.onPosition(fix);
						// Skipping ahead means network fixes never reach the speed, heading and
						// time fields or the LocationTracker update.
						continue;
					}
					// only set speed and other information for gps location
					if (location.hasSpeed()) {
						// Converts m/s to km/h, for example 10 m/s becomes 36 km/h.
						fix.speed = location.getSpeed() * 3.6f;
					}
					boolean validDelta = true;
					float speed = fix.speed;
					// On QNX, below 4 km/h the bearing is ignored and angleDelta keeps its
					// default.
					if (Application.isQnx && speed < 4) {
						validDelta = false;
					}
					if (location.hasBearing() && validDelta) {
						// Turns a clockwise-from-north bearing into 90 minus the bearing: 0 gives
						// 90, 90 gives 0, 180 gives -90; Java's % keeps the sign, so the range is
						// -269 to 90.
						fix.angleDelta = (90 - (int) location.getBearing()) % 360;
					}
					// Milliseconds since the epoch truncated to whole seconds.
					fix.lastSeen = (int) (location.getTime() / 1000);
					fix.status = 0;
				} else {
					fix.status = 1;
				}
				// post the gps update only while position updates are not paused
				if (!Core.getInstance().events.isRouteActive()) {
					LocationTracker.getInstance().updatePosition(fix);
                }
			} catch (Exception e) {
				if (running) {
					Log.e("LocationHandler", "GPS update thread failed and was not intentionally stopped", e);
				}
			}
		}

	}

}
