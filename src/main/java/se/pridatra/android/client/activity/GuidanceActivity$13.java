package se.pridatra.android.client.activity;

import android.view.View;

/**
 * Stop button; asks the user to confirm before navigation ends.
 */
final class GuidanceActivity$13 implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	GuidanceActivity$13(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		activity.confirmStopNavigation();
	}
}
