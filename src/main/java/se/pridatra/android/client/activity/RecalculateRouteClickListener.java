/*
 * Dialog button handler that builds a detour request with the voice argument forced to true,
 * unlike DetourRequestClickListener, which checks settings. It hands the request to
 * GuidanceDelegate to show detour progress.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

import se.pridatra.android.client.GuidanceDelegate;

final class RecalculateRouteClickListener implements DialogInterface.OnClickListener {

	/* Bridges */
	final GuidanceActivity activity;

	RecalculateRouteClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		GuidanceDelegate.getInstance().showDetourProgress(activity, activity.navigation.createDetourRequest(null, true, false));
	}
}
