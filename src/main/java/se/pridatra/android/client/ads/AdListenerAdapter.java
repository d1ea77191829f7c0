/*
 * Forwards ad listener callbacks to an AdCallback: a load failure calls onAdFailed and drops the
 * reason code, and a() calls onAdLoaded.
 */
package se.pridatra.android.client.ads;

import com.google.android.gms.ads.AdListener;

public final class AdListenerAdapter extends AdListener {

	private AdCallback callback;

	public AdListenerAdapter(AdCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onAdFailedToLoad(int reason) {
		callback.onAdFailed();
	}

	@Override
	public final void a() {
		callback.onAdLoaded();
	}
}
