package se.pridatra.android.client.briroto;

import com.briroto.android.lite.GBrirotoLite;

/**
 * Single point of access for Briroto communication.
 */
public final class BrirotoLiteWrapper {
    /**
     * Holds the single wrapper instance. It is null until one is assigned.
     */
    private static BrirotoLiteWrapper instance = null;
    /**
     * Shared Briroto Lite handle for all callers of this wrapper. It is null until it is set.
     */
    private static GBrirotoLite liteBriroto = null;
}
