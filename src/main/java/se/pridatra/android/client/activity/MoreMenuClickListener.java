/*
 * Opens the more menu: showMoreMenu prepares it on the activity, then the stored moreMenuDialog is
 * shown, so that dialog must already exist.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class MoreMenuClickListener implements View.OnClickListener {
	
	/* Container */
	final GuidanceActivity activity;

	MoreMenuClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		activity.showMoreMenu();
		activity.moreMenuDialog.show();
	}
}
