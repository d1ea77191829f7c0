package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize: the kind of banner an ad view asks for.
 */
public final class d {
    /** A banner as wide as the screen, its height set by the screen's size. */
    public static final d g = new d("SMART_BANNER");

    private final String name;

    private d(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
