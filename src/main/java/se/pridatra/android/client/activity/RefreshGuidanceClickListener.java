/*
 * Dialog button handler that reruns updateGuidance with no current or pending speed sign, the same
 * call FollowMeClickListener makes after applying follow-me.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

final class RefreshGuidanceClickListener implements DialogInterface.OnClickListener {

	/* Container */
	final GuidanceActivity activity;
	
	RefreshGuidanceClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.updateGuidance(null, null);
	}
	
}
