package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Read-only content of one notification: text fields, sound, category and whether it is silent.
 */
public interface NotificationContent extends GCommon
{
    /**
     * Get the body of the notification
     * @return the body of the notification
     */
    String getBody();

    /**
     * Get the title of the notification
     * @return the title of the notification
     */
    String getTitle();

    /**
     * Get the subtitle of the notification
     * @return the subtitle of the notification
     */
    String getSubtitle();

    /**
     * Get whether the notification is silent
     * @return whether the notification is silent
     */
    boolean isSilent();

    /**
     * Get the sound of the notification
     * @return the sound of the notification
     */
    String getSound();

    /**
     * Get the notification category
     * @return the notification category
     */
    String getCategory();
}
