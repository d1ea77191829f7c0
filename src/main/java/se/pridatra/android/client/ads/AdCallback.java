/*
 * Lets ad code report load, failure and click outcomes, and reach the hosting Activity.
 */
package se.pridatra.android.client.ads;

import android.app.Activity;

public interface AdCallback {

	void onAdLoaded();

	void onAdFailed();

	void onAdClicked();

	Activity getActivity();
}
