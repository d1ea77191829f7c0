/*
 * Dialog button handler that calls returnToMap on the activity for any button pressed. It ignores
 * which button it was and keeps no state.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

final class ReturnToMapClickListener implements DialogInterface.OnClickListener {

	/* Bridges */
	final GuidanceActivity activity;

	ReturnToMapClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.returnToMap();
	}
}
