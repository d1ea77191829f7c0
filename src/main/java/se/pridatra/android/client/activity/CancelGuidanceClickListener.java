/*
 * Handles the cancel-guidance confirmation dialog. The positive button may show an interstitial
 * ad, then tears down guidance and closes the activity. The negative button leaves everything
 * running.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.os.Handler;

import com.flurry.android.FlurryAgent;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.gps.UserSettings;

final class CancelGuidanceClickListener implements DialogInterface.OnClickListener {

	/* Bridges */
	final GuidanceActivity activity;
	CancelGuidanceClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			/**
			 * No showing ads to advanced users
			 */
			if (!UserSettings.getInstance().hasAdvancedFeatures()) {
				/* Intersitial ad */
				if (AdSpace.ROUTE_INTERSTITIAL_AD_SPACE.hasUnitId() && activity.interstitialAd.a()) {
					// The ad is shown only for users without advanced features, only when the
					// route interstitial ad space has a unit id, and only when the ad object's
					// check passes.
					activity.interstitialAd.show();
				}
			}

			activity.menuDialog.hide();
			
			// Navigation is switched off before the handler is cleared and endNavigation runs.
			// finish() comes last, after all teardown has run on the still-live activity.
			activity.navigation.setEnabled(false);

			FlurryAgent.logEvent("User cancelled guidance");

			//** clean the static handler here...
			GuidanceDelegate.getInstance().setHandler((Handler) null);

			activity.endNavigation(false);
			
			activity.finish();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Do nothing here
			
			break;
		}
	}
}
