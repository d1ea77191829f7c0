package se.pridatra.android.client.activity;

import android.content.DialogInterface;

/**
 * Dialog button that reloads guidance, whichever button was pressed.
 */
final class GuidanceActivity$2 implements DialogInterface.OnClickListener {

	/* Container */
	final GuidanceActivity activity;
	
	GuidanceActivity$2(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.updateGuidance(null, null);
	}
	
}
