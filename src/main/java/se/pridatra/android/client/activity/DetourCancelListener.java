/*
 * Cancel callback for the detour dialog. Cancelling it leaves route and guidance untouched, so no
 * detour is requested.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

final class DetourCancelListener implements DialogInterface.OnCancelListener {

	/* Container */
	final GuidanceActivity activity;

	DetourCancelListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		/* Nothing to do here */
	}
}
