/*
 * Button handler that returns the map controller to route mode via setRouteMode(true). It keeps no
 * state beyond the activity.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class FollowPositionClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	FollowPositionClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	final public void onClick(View v) {
		activity.mapController.setRouteMode(true);
	}
}
