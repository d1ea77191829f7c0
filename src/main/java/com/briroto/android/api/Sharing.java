/*
 * Controls a sharing operation that can be started, stopped and given a provider, and sends one
 * location as latitude and longitude strings with a note.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

public interface Sharing extends GCommon {

    void share(String toAdress, String lat, String lon, String note);
    boolean isSharing();
    void start();
    void stop();
    void setProvider(String provider);
    boolean isPaused();
}
