package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' AdView. There is no ad server behind it: the view shows nothing
 * and answers each ad request, on the main thread, with no ad loaded (onAdFailedToLoad with
 * ERROR_CODE_NO_FILL).
 */
public final class AdView extends View {
    private static final String TAG = "AdView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private d adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /** Sets the ad unit the view asks ads for. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the size of ad the view asks for. */
    public void a(d adSize) {
        this.adSize = adSize;
    }

    /** Sets the listener told of each request's result. */
    public void a(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Requests an ad; none is ever loaded. */
    public void a(AdRequest request) {
        if (destroyed) {
            return;
        }
        Log.i(TAG, "No ad loaded for unit " + adUnitId + " (" + adSize + ", "
                + (request.location != null ? "with" : "without") + " location)");
        handler.post(new Runnable() {
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onAdFailedToLoad(AdListener.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Destroys the view: no request is answered after this. */
    public void a() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** Pauses the view; with no ad shown there is nothing to refresh or stop. */
    public void b() {
    }

    /** Resumes the view after b(). */
    public void c() {
    }
}
