package com.pelvera.internal;

import java.util.Map;

/**
 * The device and beacon state that a {@link BleScanCycler} reads to choose its scan timing.
 */
interface BeaconTrackingState {
    /**
     * @return the device battery level, as a percentage
     */
    int getPower();

    boolean getPluggedIn();

    /**
     * @return the beacons the device is inside, with their status
     */
    Map<Beacon, BeaconStatus> getBeaconsInside();
}
