package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Battery listener interface allows notification of changes to the battery status on the device.
 */
public interface BatteryListener extends GCommon
{
    /** Gets called when the battery monitor has an update. */
    void trimMemory();

    /**
     * Gets called when battery state of charge changes.
     * @param level  Battery charge level.
     * @param charging  True if battery is charging.
     * @param present  True if battery is installed.
     */
    void onBatteryChanged(int level, boolean charging, boolean present);
}
