/*
 * Feeds a listener a synthetic fix on each scheduled tick: start posts a task that calls tick, and
 * tick reports a position and reposts itself while running. stop clears running and cancels the
 * pending task, and a tick already queued returns without reposting.
 */
package com.briroto.android.net;

import com.briroto.android.core.PositionListener;
import com.briroto.android.core.ShareOptions;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.core.TrackingController;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.Clock;

/**
 * The class LocationSimulator generates a simulated fix once a second,
 * moving along a sine-shaped path around a fixed starting point.
 *
 */
public class LocationSimulator implements TrackingController {
    private TaskScheduler scheduler;
    private PositionListener listener;
    private boolean running;
    private Runnable tickTask;
    /**
     * Taken at construction, not at start, so after a restart the path resumes from where the
     * total elapsed time puts it.
     */
    private long startTime;

    /**
     * @exclude
     */
    public LocationSimulator(TaskScheduler scheduler) {
        this.scheduler = scheduler;
        listener = null;
        running = false;
        tickTask = null;
        startTime = Clock.getTime();
    }

    /**
     * @exclude
     */
    @Override
    public void start() {
        if (!running) {
            running = true;
            tickTask = new LocationSimulatorTask(PhoneUtil.wrap(this));
            scheduler.postDelayed(tickTask, 1000L);
        }
    }

    /**
     * @exclude
     */
    @Override
    public void stop() {
        if (running) {
            running = false;
            if (null != tickTask) {
                scheduler.cancel(tickTask);
                tickTask = null;
            }
        }
    }

    /**
     * @exclude
     */
    @Override
    public boolean isStarted() {
        return running;
    }

    /**
     * @exclude
     */
    @Override
    public void configure(ShareOptions options) {
    }

    /**
     * @exclude
     */
    @Override
    public void addListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * @exclude
     */
    public void tick() {
        double sine;
        double baseLat, baseLng;
        double lat, lng, deltaTime, phase;
        LocationRecord loc;

        // Stop processing, just in case
        if (!running) {
            tickTask = null;
            return;
        }

        // Generate a fix
        if (null != listener) {
            long now = Clock.getTime();
            deltaTime = (double) (now - startTime);
            // Latitude swings within 0.001 of the base while longitude keeps growing with time: at
            // 10500 ms elapsed, phase is about 1.5708 and sine about 1, so lat is about 47.621635
            // and lng about -122.347683.
            phase = deltaTime * 3.14159625 / 21000.0;
            sine = Math.sin(phase);
            baseLat = 47.620635;
            baseLng = -122.349254;
            lat = baseLat + (sine / 1000.0);
            lng = baseLng + (phase / 1000.0);
            loc = new LocationRecord(
                    now,
                    lat,
                    lng,
                    10,
                    0,
                    0,
                    3,
                    3);
            // Fixes go only to the listener passed most recently to addListener.
            listener.onFixUpdated(loc);
        }

        // Dispatch another
        if (null == tickTask) {
            tickTask = new LocationSimulatorTask(PhoneUtil.wrap(this));
        }
        // This repost keeps the loop alive; without it, ticking stops after the first fix.
        scheduler.postDelayed(tickTask, 1000);
    }
}
