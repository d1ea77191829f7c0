package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: told whether an ad view's request brought an ad.
 * Both callbacks do nothing unless overridden.
 */
public abstract class AdListener {
    /** No ad was available for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Called when a request brought no ad. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** Called when a request brought an ad. */
    public void a() {
    }
}
