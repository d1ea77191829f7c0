/*
 * Replays recorded location logs as though they came from live GPS and network providers. start
 * launches a reader thread built from LocationRecordReader with the record path, and a
 * RecordPlaybackTask thread that consumes the shared locations queue and calls the listener set
 * for each provider. stop interrupts both threads and empties the queue. The threads coordinate
 * through the plain fields here (locations, recordStart, playStart, stopped, readerThread), with
 * playStart marking the wall-clock time that recordStart maps to.
 */
package se.pridatra.android.client.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import se.pridatra.palette.api.AppServices;

public final class LocationRecordPlayer {

    class TimestampedLocation extends Location {
        /**
         * Recorded time that playback offsets by recordStart and playStart to decide when to
         * deliver this location.
         */
        long timestamp;

        public TimestampedLocation(String provider) {
            super(provider);
        }

        @Override
        public String toString() {
            return timestamp + ":" + super.toString();
        }
    }

    private Thread playerThread;
    LocationListener gpsListener;
    LocationListener networkListener;
    Thread readerThread;
    ConcurrentLinkedQueue<TimestampedLocation> locations;
    long recordStart;
    long playStart;
    boolean stopped;
    private String recordPath;
    private List<String> providers = new ArrayList<String>();

    public LocationRecordPlayer(String recordPath) {
        this.locations = new ConcurrentLinkedQueue<TimestampedLocation>();
        this.recordStart = -1;
        this.stopped = true;
        // Both providers are offered, so a consumer can attach one listener for each through
        // setListener.
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);

        this.recordPath = recordPath;
        this.playStart = System.currentTimeMillis();
    }

    public final List<String> getProviders() {
        return providers;
    }

    /**
     * Provider names other than GPS and network are ignored.
     */
    public final void setListener(String provideName, LocationListener listener) {
        if (LocationManager.GPS_PROVIDER.equals(provideName)) {
            this.gpsListener = listener;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provideName)) {
            this.networkListener = listener;
        }
    }

    /**
     * Returns an empty array for a missing path or a plain file, so callers can iterate without a
     * null check.
     */
    public static File[] listRecordFiles(String path) {
        File f = new File(path);
        if (f.exists() && f.isDirectory()) {
            return f.listFiles(new GpsLogFilenameFilter());
        }
        return new File[0];
    }

    /**
     * Synchronized with stop; does nothing if playback is already running.
     */
    public final synchronized void start() {
        if (stopped) {
            stopped = false;

            // Resetting playStart makes delivery times count from this start, not from
            // construction.
            this.playStart = System.currentTimeMillis();

            // The reader thread is reused across restarts while it is still running.
            if (readerThread == null || !readerThread.isAlive()) {
                readerThread = new Thread(new LocationRecordReader(this, recordPath), "recordReaderThread");
                readerThread.start();
            }

            // A new playback thread is created on every start.
            playerThread = new Thread(new RecordPlaybackTask(this), "recordPlayerThread");
            playerThread.start();
            AppServices.logger.log(this + ": Started");
        }
    }

    public final synchronized void stop() {
        if (!stopped) {
            stopped = true;

            // The interrupt ends a playback thread that is sleeping between positions.
            playerThread.interrupt();
            playerThread = null;
            readerThread.interrupt();
            readerThread = null;

            // Clears queued positions so a later start does not deliver leftovers.
            this.locations.clear();
            AppServices.logger.log(this + ": Stopped");
        }
    }
}
