/*
 * Declares callbacks for a notification count, for clicks, dismissals and hiding, and for
 * supplying a Context.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.view.View;

public interface NotificationCallbacks {
	public void onNotificationCount(int count);
	public void onNotificationClicked(View v);
	public void onNotificationDismissed(View v);
	public Context getContext();
	public void onNotificationHidden();
}
