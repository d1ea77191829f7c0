package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>Notifier</code> receives scheduled callbacks.
 */
public interface Notifier extends GCommon
{
    /**
     * @param timestamp
     * @param sender
     * @param message
     */
    public void notifyEvent(long timestamp, String sender, String message);

    /**
     * @param notification
     * @param delay
     */
    public void notifyDelayed(GCommon notification, long delay);
}
