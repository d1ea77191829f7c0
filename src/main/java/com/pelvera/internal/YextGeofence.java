/*
 * Wraps a circular geofence whose comma-separated request ID encodes all of its parameters, so a
 * Geofence handed back by the location API can be turned back into coordinates, radius, expiration
 * and transition type from its ID alone. Each numeric constructor builds the ID and then parses it
 * through the string constructor, and toGeofence turns the parsed fields back into a Geofence.
 * Equality and hashing use only the ID.
 */
package com.pelvera.internal;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceBuilder;
import com.pelvera.internal.utilities.DebugLog;

class YextGeofence
{
    private static final String TAG = "YextGeofence";
    private static final String ID_PREFIX = "YS-GEO";
    private static final long EXPIRATION_MILLISECONDS = -1;
    private static final String ID_DELIMETER = ",";
    
    public YextGeofence(Geofence geofence)
    {
        this(geofence.getRequestId());
    }
    
    public YextGeofence(double latitude, double longitude, float radiusMeters)
    {
        this(latitude, longitude, radiusMeters, EXPIRATION_MILLISECONDS, 3);
    }
    
    public YextGeofence(
            double latitude,
            double longitude,
            float radiusMeters,
            long expirationDuration,
            int transitionType)
    {
        this(generateGeofenceId(latitude, longitude, radiusMeters, expirationDuration, transitionType));
    }
    
    public YextGeofence(String geofenceId)
    {
        String[] stringValues = geofenceId.split(ID_DELIMETER);
        
        // An ID without exactly six parts, or whose first part is not ID_PREFIX, leaves every
        // field at its default, including a null identifier; a part that is not a number makes the
        // parse methods throw NumberFormatException.
        if(stringValues.length != 6)
        {
            DebugLog.e(TAG, "Invalid geofence ID");
        }
        else if(stringValues[0].equals(ID_PREFIX))
        {
            this.identifier = geofenceId;
            this.latitude = Double.parseDouble(stringValues[1]);
            this.longitude = Double.parseDouble(stringValues[2]);
            this.radius = Float.parseFloat(stringValues[3]);
            this.expirationDuration = Long.parseLong(stringValues[4]);
            this.transitionType = Integer.parseInt(stringValues[5]);
        }
    }
    
    private static String generateGeofenceId(
            double latitude,
            double longitude,
            float radiusMeters,
            long expirationDuration,
            int transitionType)
    {
        int i = 0;
        // Double.toString and Float.toString never emit commas, so splitting on the delimiter in
        // the string constructor recovers the six parts. For example, 40.5, -73.25 and 100f with
        // the defaults give YS-GEO,40.5,-73.25,100.0,-1,3.
        String[] stringValues = new String[] {
                ID_PREFIX,
                Double.toString(latitude),
                Double.toString(longitude),
                Float.toString(radiusMeters),
                Long.toString(expirationDuration),
                Integer.toString(transitionType) };
        StringBuilder builder = new StringBuilder();

        for(String value : stringValues)
        {
            builder.append(value);
            
            // The delimiter goes after every value except the last, which gives five commas.
            if(i++ < stringValues.length - 1)
            {
                builder.append(ID_DELIMETER);
            }
        }
        
        return builder.toString();
    }
    
    public Geofence toGeofence()
    {
        return new GeofenceBuilder()
                .setRequestId(this.identifier)
                .setTransitionTypes(this.transitionType)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(this.expirationDuration)
                .build();
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Two instances with the same ID are equal even when built through different constructors,
        // consistent with hashCode.
        return o == this || (o instanceof YextGeofence && this.identifier.equals(((YextGeofence)o).identifier));
    }
    
    @Override
    public int hashCode()
    {
        return this.identifier.hashCode();
    }
    
    public String identifier;
    public double latitude;
    public double longitude;
    public float radius;
    public long expirationDuration;
    public int transitionType;
}
