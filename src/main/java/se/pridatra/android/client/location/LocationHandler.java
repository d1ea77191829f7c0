/*
 * Receives Android location callbacks on the main looper and hands them to a GpsWorker thread
 * through a queue of 20. startTracking registers for GPS and network updates, sends the newest
 * last-known location straight to LocationTracker and starts the worker. scheduleFlush queues a
 * shutdown 4 s later that removes the updates and stops the thread, unless startTracking cancels
 * it first. onLocationChanged waits up to 1.2 s for queue space; if the queue stays full it is
 * emptied and the worker is started if it is not running.
 */
package se.pridatra.android.client.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import se.pridatra.android.client.platform.LocationTracker;
import se.pridatra.gps.Core;
import se.pridatra.model.GpsFix;

public class LocationHandler implements LocationListener {

	private Handler handler;
	private LocationListener listener;
	private LocationManager locationManager;
	boolean recording = false;
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	/**
	 * queue to deliver the needed location updates to gps thread, all other
	 * will be dropped
	 */
	ArrayBlockingQueue<Location> locationQueue = new ArrayBlockingQueue<Location>(20);
	// thread class to call gps update
	private GpsWorker gpsWorker = null;
	// gps thread, which calls gps update and handles positions
	private Thread gpsThread = null;

	/**
	 * Posted by scheduleFlush; it unregisters updates only if a session is recording, but stops
	 * the worker thread in either case.
	 */
	private Runnable flushRunnable = new Runnable() {

		@Override
		public void run() {
			synchronized (this) {
				if (recording) {
					stopUpdates();
					recording = false;
				}

			}
			stopGpsThread();

		}
	};

	/**
	 * Which providers get registered depends on the gpsEnabled and networkEnabled fields set in
	 * startTracking. Zero minimum time and distance request every update, delivered on the main
	 * thread.
	 */
	void requestUpdates(boolean gpsEnabled, boolean networkEnabled, LocationListener listener) {
		if (this.gpsEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		}

		if (this.networkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		}
	}

	public LocationHandler(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Removes the listener registered by startTracking, which is this handler itself.
	 */
	void stopUpdates() {
		locationManager.removeUpdates(listener);

	}

	public void onLocationChanged(Location location) {
		boolean delivered = false;
		try {
			// Blocks the calling thread, normally the main looper, for up to 1200 ms while the
			// queue is full.
			delivered = locationQueue.offer(location, 1200, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e("LocationHandler", "Failed to deliver location to gps thread", e);
		}
		if (!delivered) {
			// Drops all pending locations so that the newest one can be queued; stale positions
			// are discarded rather than replayed.
			locationQueue.clear();
			if (gpsThread == null || !gpsThread.isAlive()) {
				// start thread, if not started
				try {
					startGpsThread();
					locationQueue.offer(location);
				} catch (Exception e) {
					Log.e("LocationHandler", "Failed to start GPS thread when receving a new location", e);
					// Fallback that sends the location straight to the tracker without the worker;
					// it reads bearing, speed and accuracy without the has-checks the worker
					// applies.
					GpsFix fix = new GpsFix();
					fix.latitude = (float) location.getLatitude();
					fix.longitude = (float) location.getLongitude();
					fix.angleDelta = 90 - (int) location.getBearing();
					fix.speed = location.getSpeed() * 3.6f;
					fix.age = (int) location.getAccuracy();
					fix.status = 0;
					LocationTracker.getInstance().updatePosition(fix);
				}
			} else {
				// wait thread
				locationQueue.offer(location);
			}
		}

	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * start gps thread
	 */
	private void startGpsThread() {
		// The worker object is reused across restarts. A new thread is created only when gpsThread
		// is null, which stopGpsThread guarantees.
		if (gpsWorker == null) {
			gpsWorker = new GpsWorker(this);
		}
		if (gpsThread == null) {
			gpsThread = new Thread(gpsWorker);
			// The running flag must be set before the thread starts, or run() would exit its loop
			// at once.
			gpsWorker.start();
			// MIN_PRIORITY + 1 is priority 2, just above the lowest.
			gpsThread.setPriority(Thread.MIN_PRIORITY + 1);
			gpsThread.start();
		}
	}

	/**
	 * stop gps thread
	 */
	public final void stopGpsThread() {
		// The worker's flag is cleared before the interrupt so its catch block stays silent; the
		// interrupt wakes it from poll, and nulling the field lets startGpsThread build a fresh
		// thread.
		if (gpsThread != null) {
			gpsWorker.stop();
			gpsThread.interrupt();
			gpsThread = null;
		}
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must run on a looper thread.
	 * Removing the pending callback first means repeated calls restart the 4 s countdown instead
	 * of stacking flushes.
	 */
	public final void scheduleFlush() {
		if (handler == null) {
			handler = new Handler();
		}
		handler.removeCallbacks(this.flushRunnable);
		handler.postDelayed(flushRunnable, 4000);
	}

	public final void startTracking() {
		try {
			// Called only to test whether Core is initialized; a RuntimeException means it is not,
			// and tracking is skipped.
			Core.getInstance();
		} catch (RuntimeException e) {
			// Core was not initialized
			return;
		}

		if (Core.getInstance().events != null) {
			// Cancels any pending flush and drops the handler, so the next scheduleFlush creates a
			// new one.
			if (handler != null) {
				handler.removeCallbacks(this.flushRunnable);
				handler = null;
			}
			synchronized (this) {
				// Registers once per recording session; later calls only make sure the worker
				// thread is running.
				if (!this.recording) {
					List<String> providers = getProviders();
					if (providers.contains(LocationManager.GPS_PROVIDER)) {
						gpsEnabled = true;
					}
					if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
						networkEnabled = true;
					}

					if (listener == null) {
						listener = this;
					}
					requestUpdates(gpsEnabled, networkEnabled, listener);
					recording = true;

					Location lastGPSLocation = null;
					if (gpsEnabled && this.locationManager != null) {
						lastGPSLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					Location lastNetworkLocation = null;
					if (networkEnabled && this.locationManager != null) {
						lastNetworkLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					Location lastLocation = null;
					// select the most recent location
					if (lastNetworkLocation != null && lastGPSLocation != null) {
						// The newer fix by getTime wins; on equal times the GPS fix is chosen.
						if (lastNetworkLocation.getTime() > lastGPSLocation.getTime()) {
							lastLocation = lastNetworkLocation;
						} else {
							lastLocation = lastGPSLocation;
						}
					} else if (lastNetworkLocation != null) {
						lastLocation = lastNetworkLocation;
					} else if (lastGPSLocation != null) {
						lastLocation = lastGPSLocation;
					}

					if (lastLocation != null) {
						GpsFix fix = new GpsFix(lastLocation.getTime());
						fix.latitude = (float) lastLocation.getLatitude();
						fix.longitude = (float) lastLocation.getLongitude();
						fix.angleDelta = 90 - (int) lastLocation.getBearing();
						// Speed converted from m/s to km/h, as in the worker.
						fix.speed = lastLocation.getSpeed() * 3.6f;
						fix.age = (int) lastLocation.getAccuracy();
						fix.status = 0;

						LocationTracker.getInstance().updatePosition(fix);

					}

				}
				// start thread, if not started
				startGpsThread();
			}
		}
	}

	/**
	 * false asks for all known providers, including disabled ones.
	 */
	List<String> getProviders() {
		return this.locationManager.getProviders(false);
	}
}
