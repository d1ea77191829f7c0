package se.pridatra.android.client.activity;

import android.content.DialogInterface;

/**
 * Cancel listener that does nothing when the dialog is cancelled.
 */
final class GuidanceActivity$21 implements DialogInterface.OnCancelListener {

	/* Container */
	final GuidanceActivity activity;

	GuidanceActivity$21(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		/* Nothing to do here */
	}
}
