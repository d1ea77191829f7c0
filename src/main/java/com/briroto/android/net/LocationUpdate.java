/*
 * A mutable location fix that is also an EntityCallback. setLocation takes latitude and then
 * longitude as doubles, while accuracy, altitude, bearing and speed are floats and time is a long.
 */
package com.briroto.android.net;

import com.briroto.android.core.LocationFix;

public interface LocationUpdate extends EntityCallback, LocationFix
{
    void setAccuracy(float acc);
    void setAltitude(float alt);
    void setBearing(float bearing);
    void setLocation(double lat, double lng);
    void setSpeed(float spd);
    void setTime(long time);
}
