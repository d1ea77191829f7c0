package se.pridatra.android.client.drawer;

/**
 * Marker interface for drawer components.
 */
public interface DrawerMarker {
    
}
