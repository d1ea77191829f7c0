/*
 * Value object for one warning. SpeedWarner builds type 1 for speed limits and treats type 2 as a
 * speed camera; each warning carries a speed, a camera distance (-1 when none) and a sound id. The
 * text helpers format these values through Utils. When a camera position is set, getAllowedSpeed
 * measures from the last known fix and returns 0 when the camera lies more than 100 degrees off
 * the heading.
 */
package se.pridatra.util;

import se.pridatra.gps.Core;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.palette.api.AppServices;

public final class SpeedWarning {

    public int type;
    public int speed, camDistance;
    public byte soundId;

    public GeoPoint cameraPosition;

    public SpeedWarning(int type, int speed, int camDistance, byte soundId) {
        this.type = type;
        this.speed = speed;
        this.camDistance = camDistance;
        this.soundId = soundId;
    }

    public final boolean hasCameraDistance() {
        return camDistance != -1;
    }

    public final String getDistanceText() {
        return Utils.formatShortDistance((float) camDistance);
    }

    public final String getSpeedText() {
        return Utils.formatSpeedRounded(speed, false);
    }

    public final String getSpeedTextDetailed() {
        return Utils.formatSpeedRounded(speed, true);
    }

    public final int getAllowedSpeed() {
        if (cameraPosition == null) {
            return -1;
        } else {
            final GpsFix fix = Core.getInstance().events.lastPosition;

            if (fix.absHeadingDelta(fix.bearingTo(this.cameraPosition)) > 100) {
                return 0;
            } else {
                // Returns the floor of the squared distance to the camera, e.g. 12.7 becomes 12.
                final float dist = fix.distanceSquaredTo(this.cameraPosition);
                return (int)AppServices.fastMath.floorFloat(dist);
            }
        }
    }

    public final String getCameraDistanceLabel() {
        return cameraPosition == null ? "N/A" : Utils.formatShortDistance((float) getAllowedSpeed());
    }

    @Override
    public final String toString() {
        return "warningType:"+type+" speed:"+speed+" speedCamDistance:"+camDistance+" soundToPlay:"+soundId+" cameraPosition:"+cameraPosition;
    }
}
