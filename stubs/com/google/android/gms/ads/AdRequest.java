package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for Google Mobile Ads' AdRequest, as built by c: what a request for an ad says about
 * the user, here only the location, if any.
 */
public final class AdRequest {
    final Location location;

    AdRequest(Location location) {
        this.location = location;
    }
}
