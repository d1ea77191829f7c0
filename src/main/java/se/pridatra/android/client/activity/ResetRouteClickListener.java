/*
 * Dialog button handler that refreshes navigation for any button pressed. It is the same refresh
 * the message handler runs before showing a missed via-point dialog.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

final class ResetRouteClickListener implements DialogInterface.OnClickListener {

	/* Bridges */
	final GuidanceActivity activity;
	ResetRouteClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.navigation.refresh();
	}
}
