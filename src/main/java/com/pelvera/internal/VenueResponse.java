package com.pelvera.internal;

import java.util.List;

/**
 * Venue data returned by the server.
 */
class VenueResponse
{
    /**
     * Distance threshold returned by the server.
     */
    public Double distanceThreshold;
    
    /**
     * List of Beacons to suppress.
     */
    public List<Beacon> suppress;
    
    /**
     * List of venues returned by the server.
     */
    public List<VenueResponse$Venue> venues;
}
