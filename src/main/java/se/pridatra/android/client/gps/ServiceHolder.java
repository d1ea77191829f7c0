package se.pridatra.android.client.gps;

import se.pridatra.model.ServiceInfo;

/**
 * This is a simple helper to keep the service reference.
 * 
 */
public final class ServiceHolder {
    /**
     * Process-wide ServiceInfo reference. It is null while no service is held.
     */
    public static ServiceInfo service = null;

    /**
     * Check if we have a reference to ServiceInfo
     * 
     * @return true if ServiceInfo exists otherwise false.
     */
    public static boolean isBound() {
        // Binding counts as present only while the static reference is non-null.
        return service != null;
    }
}
