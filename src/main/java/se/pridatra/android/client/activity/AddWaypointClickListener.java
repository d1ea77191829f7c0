/*
 * Confirm handler for the add-waypoint dialog. Any button that reaches it hands the stored place
 * and the activity to GuidanceDelegate.askAddWaypoint.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.model.Place;

final class AddWaypointClickListener implements DialogInterface.OnClickListener {

	/* Bridges */
	final GuidanceActivity activity;
	/**
	 * Place captured at construction, so each dialog needs its own listener instance.
	 */
	final Place item;
	AddWaypointClickListener(GuidanceActivity container, Place item) {
		activity = container;
		this.item = item;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GuidanceDelegate.getInstance().askAddWaypoint(activity, item);
	}
}
