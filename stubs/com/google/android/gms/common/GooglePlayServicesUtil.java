// Stands in for Google Play services' GooglePlayServicesUtil. The only service stood in for here
// is location, served from Android's own LocationManager (see com.google.android.gms.location.LocationServices),
// so the services count as available where the device has a LocationManager.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /**
     * A missing service is one the user could install.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
