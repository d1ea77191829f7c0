package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AdWords conversion-tracking reporter. No conversion is sent anywhere: each
 * report is written to the Android log under the tag "AdWordsConversion".
 */
public final class AdWordsConversionReporter {
    private static final String TAG = "AdWordsConversion";

    private AdWordsConversionReporter() {
    }

    /** Reports a conversion (for example a purchase) of the given label and value. */
    public static void a(Context context, String conversionId, String label, String value, boolean repeatable) {
        Log.i(TAG, "Conversion " + conversionId + "/" + label + " value " + value
                + (repeatable ? " (repeatable)" : ""));
    }
}
