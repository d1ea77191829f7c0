package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.pridatra.android.client.Application;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GpsFix;
import se.pridatra.util.ByteStore;

/** The settings menu and its screens: each opens as the menus open it, and keeps what it changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /** UserSettings's fields before the test: it lives on into later test classes, which read them. */
    private Map<Field, Object> before;

    @Before
    public void startCore() throws IllegalAccessException {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        before = settingsNow();
    }

    /** Gives back the settings that the screens, the reloads and setFeatures changed. */
    @After
    public void restoreSettings() throws IllegalAccessException {
        restore(before);
    }

    /** UserSettings's fields as they are now. */
    public static Map<Field, Object> settingsNow() throws IllegalAccessException {
        Map<Field, Object> fields = new HashMap<Field, Object>();
        for (Field field : UserSettings.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.put(field, field.get(UserSettings.getInstance()));
            }
        }
        return fields;
    }

    /** Gives UserSettings back the fields of settingsNow. */
    public static void restore(Map<Field, Object> fields) throws IllegalAccessException {
        for (Map.Entry<Field, Object> field : fields.entrySet()) {
            field.getKey().set(UserSettings.getInstance(), field.getValue());
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The save that scheduleSave runs 3 s later, then the settings read back from storage. */
    private static UserSettings savedAndReloaded() throws IOException {
        UserSettings.getInstance().onEvent((short) 42, null);
        UserSettings.getInstance().loadSettings(ByteStore.load(4));
        return UserSettings.getInstance();
    }

    private static void click(Activity screen, int checkBox) {
        ((CheckBox) screen.findViewById(checkBox)).performClick();
    }

    @Test
    public void settingsMenuOpensTheScreensOfItsRows() {
        SettingsActivity menu = open(SettingsActivity.class).get();
        ListView rows = menu.findViewById(R.id.settingsMenuListView);
        rows.performItemClick(null, 0, 0);
        assertEquals(SettingsGeneralActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // The GPS row, the last one, opens the system's location settings.
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void generalMapAndNavigationKeepAChangeSavedOnPause() throws IOException {
        UserSettings settings = UserSettings.getInstance();
        boolean traffic = settings.isTrafficEnabled();
        boolean favourites = settings.speedAlerts;
        boolean saveTrips = settings.routeAvoidHighways;

        ActivityController<SettingsGeneralActivity> general = open(SettingsGeneralActivity.class);
        click(general.get(), R.id.settings_traffic_improvement);
        general.pause();
        ActivityController<SettingsMapActivity> map = open(SettingsMapActivity.class);
        click(map.get(), R.id.settings_show_favourites);
        map.pause();
        ActivityController<SettingsNavigationActivity> navigation = open(SettingsNavigationActivity.class);
        click(navigation.get(), R.id.settings_save_trips);
        navigation.pause();

        settings = savedAndReloaded();
        assertEquals(!traffic, settings.isTrafficEnabled());
        assertEquals(!favourites, settings.speedAlerts);
        assertEquals(!saveTrips, settings.routeAvoidHighways);
    }

    @Test
    public void speedAlertsKeepAChangeSavedOnBack() throws IOException {
        // The warning box shows where the subscription has speed cameras (feature bit 5).
        UserSettings.getInstance().setFeatures(1L << 5);
        boolean warning = UserSettings.getInstance().isSpeedCameraWarning();
        SettingsSpeedAlertsActivity alerts = open(SettingsSpeedAlertsActivity.class).get();
        click(alerts, R.id.settings_speed_camera_warnings);
        alerts.onBackPressed();
        assertEquals(!warning, savedAndReloaded().isSpeedCameraWarning());
    }

    /** Types the host and port on the GPS simulator screen and presses its button. */
    private static void connect(SettingsGPSActivity screen, String host, int port) {
        ((EditText) screen.findViewById(R.id.ipAddress)).setText(host);
        ((EditText) screen.findViewById(R.id.port)).setText(Integer.toString(port));
        screen.findViewById(R.id.connectButton).performClick();
    }

    /** Runs the main looper until the screen's status reads as given; fails after 20 s. */
    private static void waitForStatus(TextView status, String text) throws InterruptedException {
        for (int i = 0; !status.getText().toString().startsWith(text); i++) {
            assertTrue("status stays " + status.getText(), i < 400);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void gpsSimulatorReadsAFeedAfterAFailedConnect() throws Exception {
        byte[] rmc = "$GPRMC,120000,A,5920.0000,N,01804.0000,E,0.0,0.0,141226,,*1F\r\n".getBytes(StandardCharsets.US_ASCII);
        try (ServerSocket feeder = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An NMEA feeder on this machine: one fix every 100 ms to the client it accepts.
            new Thread(() -> {
                try (Socket client = feeder.accept()) {
                    while (!feeder.isClosed()) {
                        client.getOutputStream().write(rmc);
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the test is over
                }
            }).start();
            GpsFix before = Core.getInstance().events.lastPosition;
            SettingsGPSActivity screen = open(SettingsGPSActivity.class).get();
            TextView status = screen.findViewById(R.id.statusText);
            connect(screen, "gps.host.invalid", feeder.getLocalPort());
            waitForStatus(status, "DISCONNECTED class java.net.UnknownHostException");

            connect(screen, "127.0.0.1", feeder.getLocalPort());
            waitForStatus(status, "CONNECTED");
            for (int i = 0; Math.abs(Core.getInstance().events.getLastPosition().latitude - 59.3333f) > 1e-3f; i++) {
                assertTrue("no fix read", i < 400);
                Thread.sleep(50);
            }
            assertEquals(18.0667f, Core.getInstance().events.getLastPosition().longitude, 1e-3f);
            assertEquals("CONNECTED", status.getText().toString());
            screen.findViewById(R.id.connectButton).performClick();
            waitForStatus(status, "DISCONNECTED");
            Core.getInstance().events.lastPosition = before;
        }
    }
}
