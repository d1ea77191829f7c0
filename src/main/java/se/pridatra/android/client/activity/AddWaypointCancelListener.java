/*
 * Cancel callback for the add-waypoint dialog that leaves guidance state untouched, so backing out
 * of the dialog adds no waypoint.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

final class AddWaypointCancelListener implements DialogInterface.OnCancelListener {

	/* Container */
	final GuidanceActivity activity;

	AddWaypointCancelListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		/* Nothing to do here */
	}
	
}
