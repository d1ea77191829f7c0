/*
 * Tracks battery state from the system's battery-changed broadcast and keeps a single partial wake
 * lock. start registers this object as the receiver and stop unregisters it, each guarded by a
 * flag so that repeated calls do nothing. onReceive turns each broadcast into a percentage, a
 * charging flag and a presence flag, stores them for the getters and passes them to the one
 * listener, if set. acquire and release manage the wake lock independently of monitoring.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import com.briroto.android.net.Logger;

class BatteryProvider extends BroadcastReceiver implements BatteryMonitor
{
    private Context context = null;
    private boolean receiverRegistered = false;
    private BatteryListener listener = null;
    /**
     * Stays -1 until the first broadcast arrives; after that it holds a percentage.
     */
    private int level = -1;
    private boolean plugged = false;
    private boolean present = true;
    private PowerManager.WakeLock wakeLock = null;

    public BatteryProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public void addListener(BatteryListener listener)
    {
        // Only one listener is kept; a later call replaces the earlier one, and null stops
        // notifications.
        this.listener = listener;
    }

    @Override
    public void start()
    {
        try
        {
            if (!receiverRegistered)
            {
                receiverRegistered = true;
                // Battery-changed is a sticky broadcast, so the current state is normally
                // delivered soon after registering, without waiting for a change.
                context.registerReceiver(
                    this,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
        catch (final Throwable t)
        {
            Logger.logThrowable(t, false);
        }
    }

    @Override
    public void stop()
    {
        try
        {
            if (receiverRegistered)
            {
                receiverRegistered = false;
                context.unregisterReceiver(this);
            }
        }
        catch (final Throwable t)
        {
            Logger.logThrowable(t, false);
        }
    }

    @Override
    public int getLevel()
    {
        return level;
    }

    @Override
    public boolean isCharging()
    {
        return plugged;
    }

    @Override
    public boolean isPresent()
    {
        return present;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
            try
            {
                final int _plugged = intent.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED,0);
                // Missing level and scale extras both default to 100, which yields a full 100
                // percent.
                final int _level = intent.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, 100);
                final int _scale = intent.getIntExtra(
                    BatteryManager.EXTRA_SCALE, 100);
                final boolean _present = intent.getBooleanExtra(
                    BatteryManager.EXTRA_PRESENT, true);

                Logger.log(Log.DEBUG,
                    "[BatteryProvider.onReceive] "
                    + "level:" + _level
                    + " plugged:"  + _plugged
                    + " present:"  + _present);

                // A positive level counts as present even if the flag says otherwise.
                final boolean _samsung = (_level > 0);
                // Scales the raw level to a percentage with integer division, e.g. 33 of 70 gives
                // 3300 / 70 = 47. A zero scale throws ArithmeticException, which is logged below,
                // leaving the stored values and the listener untouched.
                level = ((_level * 100) / _scale);
                // Any non-zero plug type counts as charging, whatever the power source.
                plugged = _plugged > 0;
                present = _samsung || _present;

                if (null != listener)
                {
                    listener.onBatteryChanged(level, plugged, present);
                }
            }
            catch (final Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
    }

    @Override
    public void acquire()
    {
        // At most one wake lock is held; calling acquire again while one is held does nothing.
        if (null == wakeLock)
        {
            try
            {
                Logger.log(1,
                    "[BatteryProvider::acquireWakeLock] "
                    + "Acquiring wake lock");
                PowerManager pm = (PowerManager)context.getSystemService(
                    Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Briroto");
                wakeLock.acquire();
            }
            catch (final Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
    }

    @Override
    public void release()
    {
        if (null != wakeLock)
        {
            try
            {
                Logger.log(1,
                    "[BatteryProvider::releaseWakeLock] "
                    + "Releasing wake lock");
                wakeLock.release();
            }
            catch (final Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            // The reference is dropped even when release throws, so a later acquire creates a
            // fresh lock.
            wakeLock = null;
        }
    }
}
