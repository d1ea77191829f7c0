/*
 * Runs on the player's playback thread and delivers recorded locations to the registered listeners
 * at their recorded times, shifted to the playback start. Each pass peeks at the head of the
 * shared queue, works out how long until that location is due, and either delivers it or sleeps.
 * If the queue is empty, it waits 1 s while the reader thread is alive and ends playback once that
 * thread has died.
 */
package se.pridatra.android.client.location;

import android.location.LocationManager;

import se.pridatra.palette.api.AppServices;

final class RecordPlaybackTask implements Runnable {

    final LocationRecordPlayer player;
    /**
     * Divides every wait; it is fixed at 1 here, so playback runs at recorded pace.
     */
    private int speed;

    RecordPlaybackTask(LocationRecordPlayer player) {
        this.player = player;
        speed = 1;
    }

    @Override
    public final void run() {
        LocationRecordPlayer.TimestampedLocation location;

        while (!this.player.stopped) {
            // peek leaves the head in place, so a location is removed only once it is due.
            location = this.player.locations.peek();
            long now = System.currentTimeMillis();
            long nextTime;
            if (location != null) {
                // Example: recordStart 1000, timestamp 6000 and playStart 50000 give 55000, which
                // is 5 s after playback began.
                nextTime = location.timestamp - this.player.recordStart + this.player.playStart;
            } else {
                if (this.player.readerThread.isAlive()) {
                    nextTime = now + 1000L;
                } else {
                	// Marking the player stopped lets a later start() on the player begin playback
                	// again.
                	this.player.stopped = true;
                    break;
                }
            }

            long wait = (nextTime - now) / speed;
            AppServices.logger.log(this + ": time to next position " + wait);
            if (wait <= 0L) {
                location = this.player.locations.poll();

                try {
                    // Only the listener matching the location's provider receives it; a location
                    // with no matching listener is dropped. Listener exceptions are logged so that
                    // one failure does not end playback.
                    if (this.player.gpsListener != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                        this.player.gpsListener.onLocationChanged(location);
                    } else if (this.player.networkListener != null && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                        this.player.networkListener.onLocationChanged(location);
                    }
                } catch (Exception e) {
                    AppServices.logger.logError(this + ": location update failed " + location, e);
                }
            } else {
                // Sleeps in 100 ms slices so stop takes effect within about 100 ms; an interrupt
                // ends this playback thread.
                while (wait > 0L && !this.player.stopped) {
                    try {
                        Thread.sleep(Math.min(100L, wait));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before the thread exits.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    wait -= 100L;
                }
            }
        }
    }

}
