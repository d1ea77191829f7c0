/*
 * Button handler that only asks the activity to confirm stopping; navigation is not ended by this
 * tap itself.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class StopNavigationClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	StopNavigationClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		activity.confirmStopNavigation();
	}
}
