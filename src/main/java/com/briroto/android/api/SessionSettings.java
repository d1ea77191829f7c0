package com.briroto.android.api;

import com.briroto.android.core.LocationFix;
import com.briroto.android.core.PlaceCollection;
import com.briroto.android.core.ShareOptions;
import com.briroto.android.core.TrackingController;

/**
 * Observable settings for a session, including share options that can be picked by index.
 */
public interface SessionSettings extends GObservable {
    /**
     * Sets whether tracking is enabled.
     *
     * @param allowed true to enable tracking
     */
    public void setTrackingEnabled(boolean allowed);

    /**
     * Indicates whether the settings are enabled.
     *
     * @return true if enabled, false otherwise
     */
    boolean isEnabled();

    /**
     * Enables and disables the settings.
     *
     * @param enabled true to enable, false to disable
     */
    void setEnabled(boolean enabled);

    /**
     * Indicates if an update is in progress.
     *
     * @return true if updating, false if not
     */
    boolean isUpdating();

    /**
     * Sets the place collection.
     *
     * @param collection of place information
     */
    void setPlaceCollection(PlaceCollection collection);

    /**
     * Sets the tracking controller.
     *
     * @param controller the tracking controller
     */
    void setTrackingController(TrackingController controller);

    /**
     * Gets the current share options.
     *
     * @return current share options
     */
    ShareOptions getShareOptions();

    /**
     * Apply the supplied share options settings.
     *
     * @param options the options to apply
     * @return true when successfully applied, otherwise false
     */
    public boolean applyShareOptions(ShareOptions options);

    /**
     * Gets a share options object by index.
     *
     * @param index index from the list to fetch
     * @return share options instance
     */
    ShareOptions getShareOptionsAt(int index);

    /**
     * Counts the locations.
     *
     * @param activeOnly only with the active locations
     * @return number of locations
     */
    int getCountFor(boolean activeOnly);

    /**
     * Interval of location update operations.
     *
     * @return the interval between updates
     */
    int getInterval();

    /**
     * Gets the current duration.
     *
     * @return duration
     */
    int getDuration();

    /**
     * Location of the device
     *
     * @return location associated with the device
     */
    LocationFix getLocation();
}
