package com.pelvera.internal;

import com.pelvera.internal.utilities.Name;

/**
 * Venue information held in each venue object.
 */
public class VenueResponse$VenueInfo
{
    /*
     * Name of the venue.
     */
    public String name;
    
    /**
     * Latitude of the venue, in degrees.
     */
    @Name("lat")
    public Double latitude;
    
    /**
     * Longitude of the venue, in degrees.
     */
    @Name("long")
    public Double longitude;
    
    /**
     * URL to use for updating account information.
     */
    public String updateUrl;
    
    /**
     * URL for obtaining the listing information.
     */
    public String listingUrl;
    
    /**
     * Location ID for this venue.
     */
    public Integer yextLocationId;
}
