package com.pelvera.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.pelvera.R;
import com.pelvera.internal.RadiusCache;
import com.pelvera.internal.XoneService;

import java.io.FileOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.pelvera.PelveraServer;

/**
 * Runs the example: the activity starts the kit and enables automatic tips, the device then sees a
 * cafe's beacon, the kit looks the beacon up and loads the cafe's listing, and a tip naming the
 * cafe appears over the activity. The beacon service is its stand-in on localhost, whose venue
 * list holds the cafe, reached through the kit's endpoint setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// The kit keeps its caches and services for the process: the tip's test runs first (by name).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TipsExampleTest {
    private static final UUID KIT_UUID = UUID.fromString("d08c7ee8-0340-4ff1-86f4-0a33feebb76c");

    private PelveraServer mServer;
    private ServiceController<XoneService> mService;

    @Before
    public void startBeaconService() throws Exception {
        mServer = PelveraServer.start(0);
    }

    @After
    public void stopServices() {
        if (mService != null) {
            mService.destroy();
        }
        mServer.stop();
    }

    /** Starts the example as the system would, with the kit's endpoint at the local service. */
    private TipsExampleActivity startTheExample() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The kit's endpoint is a setting: its saved overrides point it at the local service.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "XoneConfiguration"))) {
            out.write(("{\"beaconServiceBaseUrl\": \"" + mServer.getBaseUrl() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);

        // Robolectric runs no services: the test plays the system's part for the kit's service.
        mService = Robolectric.buildService(XoneService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XoneService.class), mService.get().onBind(null));

        TipsExampleActivity activity = Robolectric.buildActivity(TipsExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return activity;
    }

    @Test
    public void tipNamesTheCafeWhoseBeaconTheDeviceSees() throws Exception {
        TipsExampleActivity activity = startTheExample();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty() ? Boolean.TRUE : null);
        shadowOf(scanner).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(iBeaconAdvertisement(KIT_UUID, 1, 2)), -60, SystemClock.elapsedRealtimeNanos()));

        TextView locationName = waitFor(() -> activity.findViewById(R.id.locationNameTextView));
        assertEquals("Corner Cafe", locationName.getText().toString());
        assertTrue(activity.findViewById(R.id.closeButton).isShown());
    }

    /**
     * Until its first fix the kit asks for balanced accuracy: a device with GPS fixes only still
     * asks for the venues nearby (none, in a town without the kit's shops), and keeps the answer's
     * radius.
     */
    @Test
    public void venuesNearbyAreAskedForWithGpsFixesAlone() throws Exception {
        startTheExample();
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        waitFor(() -> shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty() ? null : Boolean.TRUE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.8586);
        fix.setLongitude(17.6389);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix goes to the kit's service through the request's PendingIntent: the test hands on
        // each intent the service was started with, as the system would.
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            mService.withIntent(sent).startCommand(0, 2);
        }

        waitFor(() -> RadiusCache.getInstance().containsLocation(fix) ? Boolean.TRUE : null);
    }

    /** Flags, then an iBeacon manufacturer record: 4c 00 02 15, UUID, major, minor, power. */
    private static byte[] iBeaconAdvertisement(UUID uuid, int major, int minor) {
        ByteBuffer packet = ByteBuffer.allocate(30);
        packet.put(new byte[] {2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        packet.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        packet.putShort((short) major).putShort((short) minor).put((byte) -59);
        return packet.array();
    }

    /** Runs the main looper until the value is there; the kit works on its own threads meanwhile. */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
