package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd. There is no ad server behind it: a request
 * never loads an ad, so the ad is never ready to show.
 */
public final class e {
    private static final String TAG = "InterstitialAd";

    private String adUnitId;

    public e(Context context) {
    }

    /** Sets the ad unit the interstitial asks ads for. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Requests an ad; none is ever loaded. */
    public void a(AdRequest request) {
        Log.i(TAG, "No interstitial loaded for unit " + adUnitId);
    }

    /** Shows the loaded ad; none is ever loaded, so nothing shows. */
    public void show() {
        Log.i(TAG, "No interstitial to show for unit " + adUnitId);
    }

    /** Whether an ad is loaded and ready to show: never. */
    public boolean a() {
        return false;
    }
}
