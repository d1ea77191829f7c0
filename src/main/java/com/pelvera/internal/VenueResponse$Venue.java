package com.pelvera.internal;

import java.util.List;

/**
 * Single venue object returned by the server.
 */
public class VenueResponse$Venue
{
    /**
     * The identifier for this venue.
     */
    public String id;
    
    /**
     * Individual details of the venue.
     */
    public VenueResponse$VenueInfo description;
    
    /**
     * Regions associated with the venue.
     */
    public List<VenueResponse$RegionInfo> regions;

    /**
     * Get a string representation for debugging.
     */
    @Override
    public String toString()
    {
        // Example: "v1: Cafe (no regions)"; a missing description prints "[No Description]" in
        // place of the name.
        return String.format("%s: %s (%s)", id, description != null ? description.name : "[No Description]", regions == null ? "no regions" : regions.toString());
    }
}
