/*
 * Produces jittered, growing retry delays that start at MIN_DELAY_MS and are capped at
 * MAX_DELAY_MS; nextDelay() jitters the current base and then grows it by the multiplier.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.DeviceUtil;

public class RetryBackoff implements GCommon
{
    //  CONSTANTS

    public static final int MIN_DELAY_MS = 1000;
    public static final int MAX_DELAY_MS = 1000 * 60;


    //  MEMBERS

    protected int    currentDelay;
    protected double multiplier = defaultMultiplier();


    //  HELPERS

    public static double defaultMultiplier()
    {
        return 1.5;
    }
    public static double jitterRatio()
    {
        return 0.5;
    }

    public RetryBackoff()
    {
        reset();
    }


    //  PUBLIC METHODS

    public void setMultiplier(double multiplier)
    {
        this.multiplier = multiplier;
    }

    public int nextDelay()
    {
        // randomize current delay
        int delay = randomizeDelay(DeviceUtil.random(), currentDelay);

        // grow not-randomized delay for next iteration
        growDelay();

        return delay;
    }

    public static int randomizeDelay(double random, int baseDelay)
    {
        double range = jitterRatio() * baseDelay;
        double minDelay = baseDelay - range;
        double maxDelay = baseDelay + range;
        // With base 1000 the range is 500, so the result is 1001 * random + 500; random 0.5 gives
        // 1000.
        return (int) ((maxDelay - minDelay + 1.0) * random + minDelay);
    }

    private void growDelay()
    {
        // Comparing against MAX_DELAY_MS / multiplier (40000 at 1.5) keeps the product at or under
        // the cap: 38000 grows to 57000, and the next step jumps to 60000. The int compound
        // multiply truncates, so 3375 becomes 5062.
        if (currentDelay >= MAX_DELAY_MS / multiplier)
        {
            currentDelay = MAX_DELAY_MS;
        }
        else
        {
            currentDelay *= multiplier;
        }
    }

    public void reset()
    {
        currentDelay = MIN_DELAY_MS;
    }
}
