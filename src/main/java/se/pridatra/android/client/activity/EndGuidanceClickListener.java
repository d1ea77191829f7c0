/*
 * Ends guidance whatever dialog button is pressed. It may first show the route interstitial ad,
 * then disables navigation, clears the GuidanceDelegate handler and finishes the activity.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.os.Handler;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.gps.UserSettings;

final class EndGuidanceClickListener implements DialogInterface.OnClickListener {

	/* Bridges */
	final GuidanceActivity outer;
	/**
	 * outer supplies the ad and the navigation, while activity is the one finished. The two may be
	 * the same instance or different ones.
	 */
	final GuidanceActivity activity;

	EndGuidanceClickListener(GuidanceActivity outer, GuidanceActivity activity) {
		this.outer = outer;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		/**
		 * No showing ads to advanced users
		 */
		if (!UserSettings.getInstance().hasAdvancedFeatures()) {
			/* Intersitial ad */
			if (AdSpace.ROUTE_INTERSTITIAL_AD_SPACE.hasUnitId() && outer.interstitialAd.a()) {
				outer.interstitialAd.show();
			}
		}

		outer.navigation.setEnabled(false);
		
		GuidanceDelegate.getInstance().setHandler((Handler) null);
		activity.finish();
	}
}
