package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ImageData;
import se.pridatra.util.Utils;

/**
 * An advertised place: a place in the compact layout, optionally with its banner image and the id
 * its views and clicks are tracked by.
 */
public class Page extends Place {

    /** The banner, when one was sent. */
    public ImageData banner = null;

    public String trackingId = null;

    /** The advertised page that opening the ad shows; null when it shows this one. */
    public Page subPage = null;

    /** The ad is served by the ad network, in the screen's own ad view. */
    public boolean networkAd = false;

    /** The ad's display has been scheduled for reporting. */
    public boolean hidden = false;

    /** How long an ad is on screen before its display is reported, in milliseconds. */
    public static long timeoutMs = 1000;

    public Page() {
    }

    /** An ad that can be tracked: its views and clicks are reported by its tracking id. */
    public final boolean isValid() {
        return trackingId != null;
    }

    /** True when one of the ad's entries is labelled name. */
    public final boolean hasField(String name) {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (name.equals(entries[i].label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the compact place layout, then the banner when withBanner is set (a compact length
     * and the image bytes) and the tracking id when withTracking is set.
     */
    public Page(CountingDataInputStream in, int baseTime, int version, boolean withBanner, boolean withTracking)
        throws IOException {
        super(in, baseTime, version);
        if (withBanner) {
            final byte[] data = new byte[in.readCompactInt()];
            in.readFully(data);
            banner = AppServices.codec.wrapBytes(data);
        }
        if (withTracking) {
            trackingId = in.readString();
        }
    }

    /**
     * Writes the compact layout that Page(in, now, version, false, false) reads back.
     */
    public final void writeSummary(ProtocolWriter out) throws IOException {
        writeCompact(out, Utils.currentTimeSeconds(), true);
    }
}
