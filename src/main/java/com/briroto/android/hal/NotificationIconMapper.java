package com.briroto.android.hal;

import com.briroto.android.api.R;

/**
 * Maps from internal notification types to icon drawable resource IDs.
 */
class NotificationIconMapper implements ErrorCodes
{
    /**
     * Converts a notification icon enumeration value to its drawable resource ID.
     *
     * @param value A notification icon enumeration value
     *
     * @return Drawable resource ID of the icon
     */
    @Override
    public int toErrorName(int value)
    {
        return iconIds[value];
    }

    @Override
    public int toErrorCategory(int value)
    {
        return -1;
    }

    /**
     * Icon IDs corresponding to the various icon types
     */
    private static final int[] iconIds =
    {
        R.drawable.notification_00,
        R.drawable.notification_01,
        R.drawable.notification_02,
        R.drawable.notification_03,
        R.drawable.notification_04,
        R.drawable.notification_05,
        R.drawable.notification_06,
        R.drawable.notification_07,
        R.drawable.notification_08,
        R.drawable.notification_09,
        R.drawable.notification_arrived,
        R.drawable.notification_low_battery,
        R.drawable.notification_received,
        R.drawable.notification_warning
    };
}
