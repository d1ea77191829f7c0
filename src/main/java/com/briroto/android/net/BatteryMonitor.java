/*
 * Watches the device battery through a platform monitor and keeps a low-power state that controls
 * whether sending may run, with hysteresis between a low and a high percentage threshold.
 * setSession creates and starts the platform monitor and registers this object as its listener, so
 * later readings arrive in onBatteryChanged, which updates m_ok, flushes and resumes the session
 * when power returns, and reports the state to analytics and to listeners. reset can override a
 * low state through m_forced until power is ok again. Event and property calls are handed straight
 * to an EventSink.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.hal.BatteryListener;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;

import java.util.Enumeration;

class BatteryMonitor implements LocationTask, BatteryListener
{
    /**
     * Starts with a low threshold of 0 and m_ok true, so nothing is held back until thresholds are
     * set through handle; m_level of -1 marks that no level has been saved yet.
     */
    public BatteryMonitor()
    {
        m_lowThreshold = 0;
        m_highThreshold = 100;
        m_level = -1;
        m_listeners = new EventSink(PhoneUtil.literal("BatteryManager"));
        m_ok = true;
        m_forced = false;
    }

    //
    // LocationTask
    //

    @Override
    public boolean handle(int lowThreshold, int highThreshold)
    {
        // Both thresholds must lie in 0..100 with low not above high; for example (20, 50) is
        // accepted, while (60, 50) is rejected and leaves the old thresholds in place.
        boolean ok =
            lowThreshold  >= 0 && lowThreshold  <= 100 &&
            highThreshold >= 0 && highThreshold <= 100 &&
            lowThreshold  <= highThreshold;
        if (ok)
        {
            m_lowThreshold = lowThreshold;
            m_highThreshold = highThreshold;
            // Re-evaluates at once with the current reading so new thresholds take effect without
            // waiting for the next battery change; before setSession or after stop the monitor is
            // null and this is skipped.
            if (null != m_batteryStatus)
            {
                onBatteryChanged(m_batteryStatus.getLevel(), m_batteryStatus.isCharging(), m_batteryStatus.isPresent());
            }
        }
        return ok;
    }

    /**
     * Returns true if we have power otherwise return false.
     */
    @Override
    public boolean isReady()
    {
        return m_ok;
    }

    /**
     * Returns true if we are allowed to send data. Will return true if we have enough power
     * otherwise returns true if low power was overridden through forceUpdate().
     */
    @Override
    public boolean isRunAllowed()
    {
        return m_ok || m_forced;
    }

    /**
     * Overrides a low power state and publishes the current battery state.
     */
    /**
     * True while sending is held back for low power.
     */
    @Override
    public boolean isPaused()
    {
        return !isRunAllowed();
    }

    /**
     * Requires an active session, because m_context and the platform monitor are both read here
     * and in publishState. Setting m_forced only while low makes isRunAllowed true until
     * onBatteryChanged sees power recover and clears it.
     */
    @Override
    public void reset()
    {
        if (!m_ok)
        {
            m_forced = true;
        }
        if (m_context.isRunning())
        {
            m_context.getServerPost().flush();
        }
        publishState();
    }

    //
    // BatteryListener
    //

    /**
     * Called when the battery state changes. We will then determine if we are
     * plugged in to power and the current battery level.
     *
     * @param  level   the current battery level.
     * @param  charging true if charging
     * @param  present true if a battery is present
     */
    @Override
    public void onBatteryChanged(int level, boolean charging, boolean present)
    {
        // A negative level is ignored, and so is any reading after stop, since m_context is then
        // null.
        if ((null != m_context) && (level >= 0))
        {
            boolean lowOk = (level <= m_lowThreshold);
            boolean highOk = (level >= m_highThreshold);
            // Starting from the previous state gives hysteresis: with low 20 and high 50, a level
            // of 30 stays low after dropping to 20 and only becomes ok again at 50, on charging or
            // with no battery.
            boolean ok = m_ok;
            if (highOk || charging || !present || m_lowThreshold == 0)
            {
                ok = true;
            }
            // This test comes second, so when both conditions hold, for example low and high both
            // 30 at a level of 30 on battery, the result is low.
            if (lowOk && (!charging) && (present) && (m_lowThreshold > 0))
            {
                ok = false;
            }

            //  See if the 'ok' flag has changed
            if (ok != m_ok)
            {
                //  Save the flag
                m_ok = ok;

                //  If OK, force an immediate refresh
                if (m_ok)
                {
                    // Power is back, so any override from reset is dropped and pending server data
                    // is flushed.
                    m_forced = false;
                    m_context.getServerPost().flush();
                }

                //  Wake the clients
                m_context.onResume();

                //  Log it and publish it
                Logger.log(3, "[BatteryManager.updateStatus] Changed");
                onEvent(m_context, 6, 1, null);
                publishState();
            }
            else if ((m_level == -1) || (Math.abs(level - m_level) >= 5))
            {
                //  Save new level
                m_level = level;

                //  Publish it
                publishState();
            }
        }
    }

    /**
     * Reports a low-memory state to analytics, tagged with whether the session is active; does
     * nothing without a session.
     */
    @Override
    public void trimMemory()
    {
        if (null != m_context)
        {
            ValueMap commandParams = new JsonValue(2);
            commandParams.put(PhoneUtil.literal("state"), PhoneUtil.literal("low"));
            commandParams.put(PhoneUtil.literal("platform"), PhoneUtil.literal(m_context.isActive() ? "active" : "inactive"));
            m_context.getAnalytics().report(PhoneUtil.literal("memory"), commandParams);
        }
    }

    //
    // Lifecycle
    //

    @Override
    public void setSession(Session context)
    {
        m_context = context;
        m_batteryStatus = PlatformFactory.createBatteryMonitor(m_context.getPlatform().getContext());
        m_batteryStatus.addListener(PhoneUtil.wrap(this));
        m_batteryStatus.start();
        // With a low threshold of 0 every reading yields ok and m_ok already starts true, so the
        // first evaluation is only needed when a real threshold is set.
        if (m_lowThreshold != 0)
        {
            onBatteryChanged(m_batteryStatus.getLevel(), m_batteryStatus.isCharging(), m_batteryStatus.isPresent());
        }
    }

    /**
     * Must follow setSession, since the platform monitor is dereferenced. Clearing both references
     * turns later calls to onBatteryChanged, handle and startTracking into no-ops.
     */
    @Override
    public void stop()
    {
        m_batteryStatus.stop();
        m_batteryStatus.addListener(null);
        m_batteryStatus = null;
        m_context = null;
    }

    @Override
    public void startTracking()
    {
        if (null != m_batteryStatus)
        {
            onBatteryChanged(m_batteryStatus.getLevel(), m_batteryStatus.isCharging(), m_batteryStatus.isPresent());
        }
    }

    @Override
    public com.briroto.android.hal.BatteryMonitor getBatteryMonitor()
    {
        return m_batteryStatus;
    }

    @Override
    public BatteryListener getBatteryListener()
    {
        return PhoneUtil.wrap(this);
    }

    //
    // Private
    //

    private void publishState()
    {
        // The state is "ok", "force" when low but overridden by reset, or "low"; level and plugged
        // come from a fresh platform reading rather than m_level.
        ValueMap commandParams = new JsonValue(2);
        commandParams.put(PhoneUtil.literal("state"), PhoneUtil.literal(m_ok?"ok":(m_forced?"force":"low")));
        commandParams.put(PhoneUtil.literal("level"), m_batteryStatus.getLevel());
        commandParams.put(PhoneUtil.literal("plugged"), m_batteryStatus.isCharging());
        commandParams.put(PhoneUtil.literal("platform"), PhoneUtil.literal(m_context.isActive() ? "active" : "inactive"));
        m_context.getAnalytics().report(PhoneUtil.literal("battery"), commandParams);
    }

    //
    // Event handling
    //

    @Override
    public boolean addListener(EventListener oListener)
    {
        return m_listeners.addListener(oListener);
    }

    @Override
    public boolean removeListener(EventListener oListener)
    {
        return m_listeners.removeListener(oListener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return m_listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return m_listeners.getListeners();
    }

    /**
     * Listeners receive the wrapped object from PhoneUtil.wrap as the event source, the same
     * wrapper that is registered with the platform monitor.
     */
    @Override
    public void onEvent(BrirotoClient context, int eventType, int eventInfo, Object data)
    {
        m_listeners.eventsOccurred(PhoneUtil.wrap(this), context, eventType, eventInfo, data);
    }

    @Override
    public boolean containsKey(long key)
    {
        return m_listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        m_listeners.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return m_listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        m_listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return m_listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable source)
    {
        m_listeners.copyPropertiesFrom(source);
    }

    // Internal data
    private com.briroto.android.hal.BatteryMonitor m_batteryStatus;
    private Session m_context;
    private int m_lowThreshold;
    private int m_highThreshold;
    private EventSink m_listeners;
    /**
     * True unless the battery is judged low; only onBatteryChanged changes it.
     */
    private boolean m_ok;
    private boolean m_forced;
    private int m_level;
}
