package com.briroto.android.kit.send;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GPlace;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.net.LocationRecord;

/**
 * Place a share goes to; latitude and longitude stay NaN unless the pair passes
 * LocationRecord.isValidLatLng.
 */
public class Destination {

    public Destination(double latitude, double longitude, String name)
    {
        // Initialize members
        this.latitude  = Double.NaN;
        this.longitude = Double.NaN;
        nameChanged = false;

        // Set properties, validating where appropriate
        if (LocationRecord.isValidLatLng(latitude, longitude)) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
        // An empty name is not stored, so the name stays null.
        if (!PhoneUtil.isEmpty(name)) {
            this.name = name;
        }
    }
    public Destination(GPlace place) {
        this(place.getLatitude(), place.getLongitude(), place.getName());
        address = place.getAddress();
    }


    // Name
    public String getName() {
        return name;
    }
    /**
     * nameChanged only ever goes from false to true; setting the same name again leaves it
     * unchanged.
     */
    public void setName(String name) {
        // Compare existing and new names and determine if we should consider the name changed
        boolean nameIsSame = PhoneUtil.isEqual(this.name, name);
        if (false == nameIsSame) {
            nameChanged = true;
        }
        this.name = name;
    }
    public boolean isNameChanged() {
        return nameChanged;
    }

    // Backend objects
    public GPlace toPlace() {
        // Returns null when there are no valid coordinates, so callers must check the result.
        return hasLocation() ? BrirotoFactory.createPlace(latitude, longitude, name) : null;
    }

    // Miscellaneous properties
    public boolean hasLocation() {
        // Return whether this has valid location coordinates
        return LocationRecord.isValidLatLng(latitude, longitude);
    }

    // MEMBERS

    public double  latitude;
    public double  longitude;
    public String  address;
    private String name;
    private boolean nameChanged;
}
