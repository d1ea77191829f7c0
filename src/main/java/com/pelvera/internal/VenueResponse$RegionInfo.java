package com.pelvera.internal;

/**
 * Region object returned by the server.
 */
public class VenueResponse$RegionInfo
{
    /**
     * Unique identifier for the region.
     */
    public String id;
    
    /**
     * Condition for proximity.
     */
    public ProximityCondition proximityCondition;
    
    /**
     * Beacon for the region.
     */
    public Beacon beacon;

    /**
     * Get a string representation for debugging.
     */
    @Override
    public String toString()
    {
        // A region without a beacon prints as the literal text "null" rather than failing.
        return beacon == null ? "null" : beacon.toString();
    }
}
