/*
 * Combines SessionSettings and PositionListener, and also tracks core Place entries, active and
 * enabled state, a Session binding and a profiles switch. incrementActiveCount and
 * decrementActiveCount each return an int count, the latter with a reset flag, and
 * getPermissionState returns an int.
 */
package com.briroto.android.net;

import com.briroto.android.api.SessionSettings;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.Place;
import com.briroto.android.core.PositionListener;

interface ShareListener extends SessionSettings, PositionListener
{
    void addPlace(Place place);
    void removePlace(Place place);
    void setActive(boolean active);
    void setEnabled(boolean enabled);
    void setSession(Session session);
    void stop();
    int incrementActiveCount();
    int decrementActiveCount(boolean reset);
    int getPermissionState();
    void setProfilesEnabled(boolean enabled);
}
