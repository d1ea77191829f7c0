package se.pridatra.android.client.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.gps.Core;
import se.pridatra.model.GpsFix;

/** A recorded GPS log is played back with the fixes it holds, in order, to the provider's listener. */
@RunWith(RobolectricTestRunner.class)
public class LocationReplayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Rows: record time;event;fix time;provider;lat;lon;has accuracy;accuracy;has altitude;altitude;has bearing;bearing;has speed;speed */
    private File writeLog() throws Exception {
        File log = folder.newFile("android_gps_1.log");
        FileWriter out = new FileWriter(log);
        out.write("1000;LocationChange;1700000000000;gps;59.3293;18.0686;true;5.0;true;20.0;true;90.0;true;0.0\n");
        out.write("1050;StatusChange;1700000000050;gps\n");
        out.write("1100;LocationChange;1700000000100;gps;59.3300;18.0700;false;0;false;0;false;0;true;0.0\n");
        out.write("1200;LocationChange;1700000000200;network;59.3400;18.0800;true;40.0;false;0;false;0;false;0\n");
        out.close();
        folder.newFile("notes.txt");
        return log;
    }

    private static final class Collector implements LocationListener {
        final List<Location> fixes = new CopyOnWriteArrayList<Location>();
        public void onLocationChanged(Location location) { fixes.add(location); }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    }

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void recordedLogReplaysTheSameFixes() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        File log = writeLog();
        assertArrayEquals(new File[] {log}, LocationRecordPlayer.listRecordFiles(folder.getRoot().getPath()));

        LocationRecordPlayer player = new LocationRecordPlayer(log.getPath());
        Collector gps = new Collector();
        Collector network = new Collector();
        player.setListener("gps", gps);
        player.setListener("network", network);
        player.start();
        waitFor(network.fixes, 1);
        player.stop();

        assertEquals(2, gps.fixes.size());
        Location first = gps.fixes.get(0);
        assertEquals(1700000000000L, first.getTime());
        assertEquals(59.3293, first.getLatitude(), 1e-9);
        assertEquals(18.0686, first.getLongitude(), 1e-9);
        assertEquals(5.0f, first.getAccuracy(), 0f);
        assertEquals(20.0, first.getAltitude(), 0);
        assertEquals(90.0f, first.getBearing(), 0f);
        Location second = gps.fixes.get(1);
        assertEquals(59.3300, second.getLatitude(), 1e-9);
        assertFalse(second.hasAccuracy());
        assertFalse(second.hasBearing());
        assertEquals(1, network.fixes.size());
        assertEquals(59.3400, network.fixes.get(0).getLatitude(), 1e-9);
        assertEquals(40.0f, network.fixes.get(0).getAccuracy(), 0f);
    }

    /** A log played to its end plays again from its first fix when started again. */
    @Test
    public void logPlayedToItsEndPlaysAgainWhenStartedAgain() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        LocationRecordPlayer player = new LocationRecordPlayer(writeLog().getPath());
        Collector gps = new Collector();
        player.setListener("gps", gps);
        player.start();
        for (int i = 0; i < 100 && !player.stopped; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, gps.fixes.size());

        player.start();
        waitFor(gps.fixes, 4);
        player.stop();
        assertEquals(4, gps.fixes.size());
        assertEquals(1700000000000L, gps.fixes.get(2).getTime());
    }

    @Test
    public void replayProviderFeedsTheCorePosition() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        // The core lives on into the next test class: its position is given back below.
        GpsFix before = Core.getInstance().events.lastPosition;
        ReplayLocationProvider provider = new ReplayLocationProvider(writeLog().getPath());
        provider.startTracking();
        GpsFix position = null;
        for (int i = 0; i < 100; i++) {
            position = Core.getInstance().events.getLastPosition();
            if (Math.abs(position.latitude - 59.34f) < 1e-4f) {
                break;
            }
            Thread.sleep(50);
        }
        provider.stopUpdates();
        provider.stopGpsThread();
        Core.getInstance().events.lastPosition = before;
        // The last fix of the log, a network fix, is the core's position.
        assertEquals(59.34f, position.latitude, 1e-4f);
        assertEquals(18.08f, position.longitude, 1e-4f);
    }
}
