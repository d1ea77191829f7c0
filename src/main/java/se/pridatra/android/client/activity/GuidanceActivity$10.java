package se.pridatra.android.client.activity;

import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * Menu button that toggles sound, then closes the menu.
 */
final class GuidanceActivity$10 implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	GuidanceActivity$10(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		FlurryAgent.logEvent("Sound toggled");
		activity.toggleMute(activity);
		
		activity.menuDialog.dismiss();
	}
	
}
