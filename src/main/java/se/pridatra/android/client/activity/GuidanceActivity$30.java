package se.pridatra.android.client.activity;

import android.content.DialogInterface;

/**
 * Dialog button that recalculates the route, passing true.
 */
final class GuidanceActivity$30 implements DialogInterface.OnClickListener {

	/* Bridges */
	final GuidanceActivity activity;

	GuidanceActivity$30(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		GuidanceActivity.recalculateRoute(activity, true);
	}
}
