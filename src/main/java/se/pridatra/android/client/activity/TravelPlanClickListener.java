/*
 * Opens the travel plan screen for result with request code 0. It sets the BottomBar extra to true
 * and suppresses the transition animation through FLAG_ACTIVITY_NO_ANIMATION.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;

import se.pridatra.android.client.util.ResultReceiverIntents;

final class TravelPlanClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	TravelPlanClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		final Intent intent = ResultReceiverIntents.createIntent(activity, TravelPlanActivity.class);
		intent.putExtra("BottomBar", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(intent, 0);
	}
}
