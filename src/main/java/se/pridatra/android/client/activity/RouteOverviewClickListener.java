/*
 * Closes the menu and logs an analytics event, then asks for view state 2 only when the static
 * view state is 1. From any other state, the tap only closes the menu.
 */
package se.pridatra.android.client.activity;

import android.view.View;

import com.flurry.android.FlurryAgent;

final class RouteOverviewClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	RouteOverviewClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		activity.menuDialog.dismiss();
		FlurryAgent.logEvent("Route overview");
		switch (GuidanceActivity.viewState) {
		case 1: {
			activity.requestViewState(2);
			break;
		}
		default:
			break;
		}
	}
}
