/*
 * Holds fixed build values and two accessors that pass a fixed key to ObjectFactory.identity and
 * return the resulting string.
 */
package com.briroto.android.net;

/**
 * Build configuration values.
 */
class Config
{
    public static String getLiteKey()
    {
        return com.briroto.android.core.ObjectFactory.identity("lite");
    }

    public static String getIntroVersion()
    {
        return com.briroto.android.core.ObjectFactory.identity("gl.introVer");
    }

    public static final boolean ENABLED = true;

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    public static final long MAX_SIZE = 281474976710656L;
    public static final long MIN_VALUE = 1;

    public static final long MAX_LIMIT = 281474976714753L;
    /**
     * The default limit is the same value as MAX_LIMIT.
     */
    public static final long DEFAULT_LIMIT = MAX_LIMIT;
}
