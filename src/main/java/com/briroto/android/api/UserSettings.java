package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Interface for managing user settings.
 */
public interface UserSettings extends GCommon {
    /**
     * Gets the identifier for the current device.
     *
     * @return device identifier
     */
    public String getDeviceId();

    /**
     * Whether this user is allowed to share.
     */
    boolean isAllowed();

    /**
     *  Sets whether this user is allowed to share.
     */
    void setAllowed(boolean allow);

    /**
     * Gets the mode Briroto is running at.
     */
    int getMode();

    /**
     * Sets the mode Briroto is running at.
     *
     * @param mode mode of operation
     */
    void setMode(int mode);

    /**
     * Interval of location update operations.
     *
     * @return the interval between updates
     */
    int getInterval();

    /**
     * Determines if speed is being shared.
     *
     * @return whether speed is being shared or not
     */
    boolean isSharingSpeed();

    /**
     * Turns on and off the speed sharing feature.
     *
     * @param allowed true to share speed, false to stop sharing it
     */
    void allowSpeedSharing(boolean allowed);

    /**
     * Determines if tracking is enabled.
     *
     * @return whether tracking is currently enabled or not
     */
    boolean isTracking();

    /**
     * Sets whether tracking is enabled.
     *
     * @param allowed true to enable tracking
     */
    void setTrackingEnabled(boolean allowed);

    /**
     * Determines if the settings are enabled.
     *
     * @return whether enabled or not
     */
    boolean isEnabled();

    /**
     * Sets whether the settings are enabled.
     *
     * @param allowed true to enable
     */
    void setEnabled(boolean allowed);

    /**
     * Gets the current level.
     *
     * @return the current level
     */
    int getLevel();
}
