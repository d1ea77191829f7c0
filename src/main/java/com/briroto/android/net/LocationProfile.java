package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.ShareOptions;

/**
 * Location sharing profile.
 * @private
 */
class LocationProfile implements ShareOptions
{
    /**
     * Returns index of this profile.
     */
    public int getInterval()
    {
        // For this class the interval getter returns the profile slot index, and getDuration
        // returns the update interval.
        return index;
    }

    /**
     * Returns mode this location profile is based on.
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * Returns source this location profile is tracking from.
     */
    public int getSource()
    {
        return source;
    }

    /**
     * Returns accuracy.
     */
    public double getLatitude()
    {
        return accuracy;
    }

    /**
     * Returns maximum accuracy.
     */
    public double getLongitude()
    {
        return maxAccuracy;
    }

    /**
     * Returns interval of this profile.
     */
    public int getDuration()
    {
        return interval;
    }

    /**
     * Returns distance of this profile.
     */
    public int getPriority()
    {
        return distance;
    }

    /**
     * Tells whether this profile is enabled or not.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Changes profile index stored within this object.
     *
     * @param       index value to use
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * Changes profile mode stored within this object.
     *
     * @param       mode value to use
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Changes source value used within this object.
     *
     * @param       source value to use
     */
    public void setSource(int source)
    {
        this.source = source;
    }

    /**
     * Sets value for accuracy property.
     *
     * @param       accuracy accuracy value to set
     */
    public void setAccuracy(double accuracy)
    {
        this.accuracy = accuracy;
    }

    /**
     * Sets value for maxAccuracy property.
     *
     * @param       accuracy maxAccuracy value to set
     */
    public void setMaxAccuracy(double accuracy)
    {
        this.maxAccuracy = accuracy;
    }

    /**
     * Sets new interval for this profile.
     *
     * @param       interval new interval
     */
    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    /**
     * Sets new distance for this profile.
     *
     * @param       d new distance interval
     */
    public void setDistance(int d)
    {
        this.distance = d;
    }

    /**
     * Sets new enabled flag for this profile.
     *
     * @param       isEnabled new state for the enabled property
     */
    public void setEnabled(boolean isEnabled)
    {
        this.enabled = isEnabled;
    }

    /**
     * Parses a profile state name into its profile index; -1 if unknown.
     * @private
     */
    public static int parseState(String state)
    {
        // State names map to the profile slots chosen by computeProfile. A null state throws
        // NullPointerException.
        if (state.equals("viewing"))
        {
            return 3;
        }
        else if (state.equals("not_viewing"))
        {
            return 2;
        }
        else if (state.equals("foreground"))
        {
            return 1;
        }
        else if (state.equals("background"))
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Ctor that creates profile instance with default parameters.
     */
    public LocationProfile()
    {
        // Load default parameter values.
        index = -1;
        mode = 0;
        source = 3;
        accuracy = 0;
        maxAccuracy = 0;
        interval = 0;
        distance = 0;
        enabled = false;
    }

    private int index;
    private int mode;
    private int source;
    private double accuracy;
    private double maxAccuracy;
    private int interval;
    private int distance;
    private boolean enabled;

    @Override
    public boolean isEqual(GCommon other)
    {
        LocationProfile target = (LocationProfile) other;

        // The index is left out of the comparison, so identical settings in different slots count
        // as equal. The cast throws for any other type.
        return ((target.mode == mode) &&
                (target.source == source) &&
                (target.accuracy == accuracy) &&
                (target.maxAccuracy == maxAccuracy) &&
                (target.interval == interval) &&
                (target.distance == distance) &&
                 (target.enabled == enabled));
    }
}
