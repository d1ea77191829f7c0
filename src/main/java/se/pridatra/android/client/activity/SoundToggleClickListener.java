/*
 * Logs an analytics event, toggles mute through the activity and closes the menu.
 * GuidanceMenuShowListener reads isMuted to pick the icon the next time the menu opens.
 */
package se.pridatra.android.client.activity;

import android.view.View;

import com.flurry.android.FlurryAgent;

final class SoundToggleClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	SoundToggleClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		FlurryAgent.logEvent("Sound toggled");
		activity.toggleMute(activity);
		
		activity.menuDialog.dismiss();
	}
	
}
