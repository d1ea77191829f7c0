package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for Google Mobile Ads' AdRequest builder: collects what a request says and builds it.
 */
public final class c {
    private Location location;

    /** Sets the user's location for the request. */
    public c a(Location location) {
        this.location = location;
        return this;
    }

    /** Builds the request. */
    public AdRequest a() {
        return new AdRequest(location);
    }
}
