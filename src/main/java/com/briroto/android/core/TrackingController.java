/*
 * Starts and stops tracking, applies ShareOptions through configure and reports to
 * PositionListeners; PlaceCollection uses the same listener type, so one object can observe both.
 */
package com.briroto.android.core;

/**
 * <code>TrackingController</code> starts and stops tracking and reports to listeners.
 */
public interface TrackingController extends GCommon
{
    /**
     * Adds a tracking listener.
     *
     * @param listener The listener to add.
     */
    public void addListener(PositionListener listener);

    /**
     * Reconfigures tracking.
     *
     * @param options  the options to apply
     */
    public void configure(ShareOptions options);

    public boolean isStarted();

    public void start();

    public void stop();
}
