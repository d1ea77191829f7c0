/*
 * Tracks the top speed and a running sum and count of speed samples, restarted from a GPS fix.
 */
package se.pridatra.route.guide;

import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GpsFix;

public final class SpeedStatistics
{
    public float maxSpeed = 0.0F;
    private double speedSum = 0.0;
    private int sampleCount = 0;
    private long startTime = 0L;

    public final void addSample(float speed)
    {
        maxSpeed = Math.max(speed, maxSpeed);
        // Samples add rounded tenths, e.g. 12.34 adds 123, while reset() seeds the sum with the
        // fix speed as is.
        speedSum += (double)AppServices.fastMath.toIntRounded(10.0F * speed);
        sampleCount++;
    }

    public final void reset(GpsFix position)
    {
        maxSpeed = 0.0F;
        startTime = System.currentTimeMillis();
        if (position.hasSpeed())
        {
            sampleCount = 1;
            speedSum = position.speed;
        }
        else
        {
            sampleCount = 0;
            speedSum = 0.0;
        }
    }
}
