// Stands in for Google Play services' GooglePlayServicesRepairableException: the services are
// there but need the user to repair them. No stand-in throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
