package com.pelvera.internal;

import java.util.Locale;

/**
 * An iBeacon region: proximity UUID, major and minor. Read from advertisements by
 * {@link BlePacketParser}, and sent to and read from the beacon service as JSON by
 * {@link com.pelvera.internal.utilities.Json}, so its fields are its JSON keys. Two beacons are
 * equal when all three parts match, the UUID in either case.
 */
class Beacon {
    public String proximityUUID;
    public int major;
    public int minor;

    /**
     * For deserialization.
     */
    private Beacon() {
    }

    public Beacon(String proximityUUID, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    /**
     * @return "uuid:major:minor", with the UUID in lower case
     */
    public String getIdentifier() {
        return (proximityUUID == null ? "null" : proximityUUID.toLowerCase(Locale.US)) + ":" + major + ":" + minor;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Beacon && getIdentifier().equals(((Beacon) o).getIdentifier()));
    }

    @Override
    public int hashCode() {
        return getIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return "Beacon " + getIdentifier();
    }
}
