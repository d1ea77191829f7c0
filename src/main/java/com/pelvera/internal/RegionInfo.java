/*
 * Groups a region identifier with its beacon, proximity condition and geofence; equality and
 * hashing rest on the identifier alone.
 */
package com.pelvera.internal;

class RegionInfo {
    public String identifier;
    public Beacon beaconRegion;
    public ProximityCondition proximityCondition;
    public YextGeofence geofence;

    @Override
    public String toString() {
        String beacon = beaconRegion != null ? beaconRegion.getIdentifier() : "null";
        String geofence = this.geofence != null ? this.geofence.identifier : "null";
        return identifier + ", " + beacon + ", " + geofence;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal identifiers give equal hashes, and a null identifier falls back to
        // the identity hash.
        return identifier != null ? identifier.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegionInfo))
            return false;
        else if (o == this)
            return true;

        RegionInfo other = (RegionInfo)o;
        // Two instances with equal identifiers are equal whatever their other fields. When both
        // identifiers are null, only the same instance matches.
        if (this.identifier == null && other.identifier == null) {
            return super.equals(other);
        } else if (this.identifier != null) {
            return this.identifier.equals(other.identifier);
        } else {
            return false;
        }
    }
}
