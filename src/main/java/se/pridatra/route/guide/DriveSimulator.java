/*
 * Simulates driving along a route on its own thread, handing the listener one interpolated GPS fix
 * about every 500 ms. Each step turns the listener's current speed into metres and walks forward
 * through the route's cumulative point distances. It then places the fix on the current segment by
 * linear interpolation. Once the end is passed, one fix pinned to the final point with zero speed
 * is sent and the route is dropped; cancel() drops it from another thread the same way. After the
 * loop a last fix with status 2 and zero speed goes out at the last reported place.
 */
package se.pridatra.route.guide;

import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;

public final class DriveSimulator extends Thread
{
    private SimulationListener listener = null;
    private Route route = null;
    private boolean running = false;
    /**
     * Index of the end point of the segment being driven; it is at least 1 so index - 1 is always
     * a valid start point.
     */
    private int index = 0;
    /**
     * Metres left between the simulated position and points[index].
     */
    private float remaining = 0.0F;

    public DriveSimulator(SimulationListener listener, Route route, int startIndex, float remaining)
    {
        this.listener = listener;
        this.route = route;
        // Start index 0 is lifted to 1 because each segment runs from points[index - 1] to
        // points[index].
        index = startIndex == 0 ? 1 : startIndex;
        running = true;
        this.remaining = remaining;
        // The thread starts at once, so every field above must already be set.
        start();
    }

    /**
     * Clearing the route makes the loop exit at its next check; with keepRunning true, running
     * stays set until run() finishes and clears it itself.
     */
    public final void cancel(boolean keepRunning)
    {
        route = null;
        if (!keepRunning)
            running = false;
    }

    public final boolean isRunning()
    {
        return running;
    }

    @Override
    public final void run()
    {
        GpsFix last = null;
        while (running)
        {
            GpsFix position = null;
            long startTime;
            try
            {
                // Local copy so a concurrent cancel() cannot null the route partway through a
                // step.
                Route route = this.route;
                if (route == null)
                    break;
                final int speed = listener.getSpeed();
                // distance covered in one 500 ms step at the given km/h
                remaining -= 5000.0F * speed / 36.0F / 1000.0F;
                // At 72 km/h a step is 5000 * 72 / 36 / 1000 = 10 m.
                float segmentLength;
                // While the step overshoots the segment, move to the next one and carry the
                // negative leftover into it; e.g. remaining -3 with a next segment of 25 gives 22.
                while (true)
                {
                    segmentLength = route.points[index].distance - route.points[index - 1].distance;
                    if (!(remaining < 0.0F))
                        break;
                    index++;
                    // Reaching getPointCount() means the final point was passed.
                    if (index != route.getPointCount())
                    {
                        remaining = route.points[index].distance - route.points[index - 1].distance + remaining;
                        continue;
                    }
                    // Past the end, the fix sits on the final point, heads along the last segment,
                    // and the route is cleared so the loop leaves after sending it.
                    final GeoPoint from = route.points[index - 2];
                    final GeoPoint to = route.points[index - 1];
                    position = new GpsFix();
                    position.longitude = to.longitude;
                    position.latitude = to.latitude;
                    position.speed = 0.0F;
                    position.angleDelta = from.bearingTo(to);
                    position.status = 3;
                    this.route = null;
                    route = null;
                    break;
                }
                if (route != null)
                {
                    // A zero-length segment would divide by zero, so it is taken as 1.
                    if (segmentLength == 0.0F)
                        segmentLength = 1.0F;
                    // Share of the segment already driven; e.g. length 40 with 10 remaining gives
                    // 0.75.
                    final float fraction = (segmentLength - remaining) / segmentLength;
                    final GeoPoint from = route.points[index - 1];
                    final GeoPoint to = route.points[index];
                    position = new GpsFix();
                    position.latitude = from.latitude + (to.latitude - from.latitude) * fraction;
                    position.longitude = fraction * (to.longitude - from.longitude) + from.longitude;
                    position.angleDelta = from.bearingTo(to);
                    position.speed = speed;
                    position.status = 3;
                }
                // Taken before the listener call so the wait below pads the whole cycle to 500 ms.
                startTime = System.currentTimeMillis();
            }
            catch (Throwable e)
            {
                // Clearing the route makes the next pass leave the loop.
                AppServices.logger.logError("Drivethread", e);
                this.route = null;
                continue;
            }
            try
            {
                listener.onPosition(position);
                if (running)
                {
                    try
                    {
                        // Only the part of the 500 ms not used by the listener call is waited, so
                        // a slow listener shortens the wait.
                        final long delay = startTime + 500L - System.currentTimeMillis();
                        if (delay > 0L)
                        {
                            synchronized (this)
                            {
                                wait(delay);
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            catch (Throwable e)
            {
                AppServices.logger.logError("Drivethread", e);
                // A listener failure also ends the simulation.
                this.route = null;
            }
            last = position;
        }
        // If no fix was ever sent, the closing fix gets no coordinates or heading copied.
        this.route = null;
        final GpsFix position = new GpsFix();
        position.status = 2;
        position.time = System.currentTimeMillis();
        position.speed = 0.0F;
        if (last != null)
        {
            position.angleDelta = last.angleDelta;
            position.latitude = last.latitude;
            position.longitude = last.longitude;
        }
        listener.onPosition(position);
        // isRunning() turns false only after the closing fix has been delivered.
        running = false;
    }
}
