/*
 * Applies the follow-me checkbox from the dialog's layout to navigation and shares the route. It
 * then refreshes guidance so the new status is shown.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

final class FollowMeClickListener implements DialogInterface.OnClickListener {

	/* Container */
	final GuidanceActivity activity;
	
	FollowMeClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {

		// Expects the dialog to be an AlertDialog whose view holds a CheckBox with id isFollowMe;
		// otherwise the cast or the isChecked call throws.
		boolean followMe = ((CheckBox) ((AlertDialog) dialog).findViewById(R.id.isFollowMe)).isChecked();

		// Both branches call shareRoute; only the flag differs.
		if (followMe) {
			activity.navigation.followMe = true;
			activity.shareRoute();
		} else {
			activity.navigation.followMe = false;
			activity.shareRoute();
		}

		
		/* Refresh navigation guidance after the alert for follow me status is applied. */
		activity.updateGuidance(null, null);
	}
}
