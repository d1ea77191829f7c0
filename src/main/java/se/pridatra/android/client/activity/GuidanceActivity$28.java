package se.pridatra.android.client.activity;

import android.view.View;

/**
 * Sets the map back to following the current position.
 */
final class GuidanceActivity$28 implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	GuidanceActivity$28(GuidanceActivity container) {
		activity = container;
	}

	@Override
	final public void onClick(View v) {
		activity.mapController.setRouteMode(true);
	}
}
