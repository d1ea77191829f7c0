package com.pelvera.internal;

import com.pelvera.internal.utilities.Name;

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
    public List<Venue> venues;

    /**
     * Region object returned by the server.
     */
    public static class RegionInfo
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

    /**
     * Single venue object returned by the server.
     */
    public static class Venue
    {
        /**
         * The identifier for this venue.
         */
        public String id;

        /**
         * Individual details of the venue.
         */
        public VenueInfo description;

        /**
         * Regions associated with the venue.
         */
        public List<RegionInfo> regions;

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

    /**
     * Venue information held in each venue object.
     */
    public static class VenueInfo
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
}
