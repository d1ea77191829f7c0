/*
 * Routes core UI calls to whichever activity was last registered with setActivity. A SetupActivity
 * gets fixed event codes for both refreshes and messages. Any other BaseActivity is redrawn on
 * refresh. Messages otherwise go to the shared BaseActivity handler or back to the core callback.
 */
package se.pridatra.android.client;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Message;
import android.util.DisplayMetrics;

import se.pridatra.gps.Core;
import se.pridatra.core.request.MessageSink;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.SetupActivity;

/**
 * Delegates the work to the currently active activity
 */
public final class ActivityTracker implements MessageSink {
	/**
	 * Null when no activity is registered; refresh then does nothing, and onMessage falls through
	 * to the handler or core branches.
	 */
	private Activity currentActivity;

	public final void setActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Clears only if the given activity is still the current one, so an activity that leaves after
	 * a newer one registered does not unregister it.
	 */
	public final void clearActivity(Activity a) {
		if ((this.currentActivity != null) && this.currentActivity.equals(a)) {
			this.currentActivity = null;
		}
	}

	@Override
	public final int getWidth() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Converts 32 density-independent pixels to physical pixels: at density 1.5 this gives 48,
		// and the cast drops any fraction.
		return (int) (32 * metrics.density);
	}

	@Override
	public final int getHeight() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (int) (32 * metrics.density);
	}

	@Override
	public final void refresh() {
		if ((this.currentActivity != null)
				&& (this.currentActivity instanceof SetupActivity)) {
			((SetupActivity) this.currentActivity).handleEvent((short) 134);
		} else {
			if ((this.currentActivity != null)
					&& (this.currentActivity instanceof BaseActivity)) {
				((BaseActivity) this.currentActivity).refreshView();
			}
		}
	}

	@Override
	public final void onMessage(byte messageCode, Object messageData) {
		// A SetupActivity takes every message as event 135, and the code and data are dropped.
		// Otherwise only code -1 goes to the UI handler, with the code in arg2. All other codes,
		// or any code when the handler is null, return to the core callback.
		if ((this.currentActivity != null)
				&& (this.currentActivity instanceof SetupActivity)) {
			((SetupActivity) this.currentActivity).handleEvent((short) 135);
		} else if (BaseActivity.handler != null && messageCode == -1) {
			Message mes = new Message();
			mes.what = 8;
			mes.obj = messageData;
			mes.arg2 = messageCode;
			BaseActivity.handler.sendMessage(mes);
		} else {
			Core.getInstance().sendToCallback(messageCode, messageData);
		}
	}

}
