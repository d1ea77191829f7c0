/*
 * Tracking controller that replays one stored location fix instead of tracking: start hands that
 * fix to the listener, while configure and stop do nothing.
 */
package com.briroto.android.net;

import com.briroto.android.core.LocationFix;
import com.briroto.android.core.PositionListener;
import com.briroto.android.core.ShareOptions;
import com.briroto.android.core.TrackingController;

/**
 * Single fix used as the source of location
 */
class SingleLocationSource implements TrackingController
{
    public SingleLocationSource(LocationFix fix) { m_fix = fix; }

    @Override
    public void configure(ShareOptions result) { }
    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    @Override
    public void addListener(PositionListener listener) { m_listener = listener; }

    @Override
    public void stop() { }
    @Override
    public boolean isStarted() { return false; }

    @Override
    public void start() {
        // If no listener was added yet, start delivers nothing; each call repeats the same fix.
        if (null != m_listener) {
            m_listener.onFixUpdated(m_fix);
        }
    }

    private LocationFix m_fix;
    private PositionListener m_listener;
}
