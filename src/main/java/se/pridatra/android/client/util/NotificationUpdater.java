package se.pridatra.android.client.util;

import android.app.Activity;
import android.util.Log;

/**
 * Polls the manager once a second, running processQueue on the UI thread of the listener's
 * activity.
 */
final class NotificationUpdater implements Runnable {

	final NotificationQueue manager;
	volatile boolean running;

	NotificationUpdater(NotificationQueue manager) {
		this.manager = manager;
		this.running = false;
	}

	public final void run() {
		// Running is volatile so stopUpdates on another thread ends the loop.
		while (running) {
			if (manager.listener == null) {
				//No listener. Stop updates; the interrupt ends the sleep below.
				manager.stopUpdates();
			} else {
				//Trigger an update
				final NotificationQueue thiz = manager;
				((Activity) manager.listener.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						thiz.processQueue();
					}
				});
			}

			try {
				//Sleep for some time
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// We were interrupted
				Log.w("AndroidNotificationManager", "Interrupted update thread sleep.", e);
				// An interrupt while still running just starts the next round early.
				if (!running) {
					return;
				}
			}
		}
	}
}
