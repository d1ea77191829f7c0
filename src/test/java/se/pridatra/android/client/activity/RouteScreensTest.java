package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.StartTest.settle;
import static se.pridatra.android.client.StartTest.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.gps.Core;
import se.pridatra.gps.SoundEncoder;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.Place;
import se.pridatra.util.ByteStore;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.SoundOutput;
import se.pridatra.util.Utils;
import standin.programserver.ProgramServer;

/**
 * A drive from the map screen: a destination chosen, Drive, the route from the stand-in's Route
 * servlet, guidance along it as GPS fixes come through the LocationManager, the traffic on it,
 * and the weather; each as the program opens its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {
    private static final double START_LAT = 59.3293, LON = 18.0686, DEST_LAT = 59.3430;

    private ProgramServer server;
    private ShowMapActivity map;
    private final List<String> spoken = new ArrayList<String>();

    @Before
    public void openTheMap() throws Exception {
        server = BehindTheCheck.begin();
        Core.getInstance().navigator.end(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowMapActivity.class.getName(), next.getComponent().getClassName());
        // The location source that startup makes (StartupTask), on this run's LocationManager.
        if (BaseActivity.tracker != null) {
            BaseActivity.tracker.stopGpsThread();
        }
        BaseActivity.tracker = BaseActivity.createTracker(main);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map = Robolectric.buildActivity(ShowMapActivity.class, next).setup().get();
        // What the program hands the sound output, by the sound files' names.
        final SoundOutput speaker = AppServices.buffer;
        AppServices.buffer = new SoundOutput() {
            public void fill(byte[] sounds, int size) {
                StringBuilder said = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    said.append(said.length() > 0 ? " " : "").append(SoundEncoder.soundNames[sounds[i]]);
                }
                synchronized (spoken) {
                    spoken.add(said.toString());
                }
                speaker.fill(sounds, size);
            }

            public boolean hasData() {
                return speaker.hasData();
            }
        };
    }

    @After
    public void stopServer() {
        BaseActivity.tracker.stopGpsThread();
        // A drive left on would hide the drawer and move the map in the classes that follow.
        Core.getInstance().navigator.end(false);
        BehindTheCheck.end(server);
    }

    /** Drive brings the server's route to guidance, which gives the instruction and its prompt along it, then arrival. */
    @Test
    public void guidanceGivesTheInstructionAndItsPromptAlongTheRouteThenArrival() throws Exception {
        Intent started = waitForStart(drive(destination(), START_LAT));
        assertEquals(GuidanceActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("Route?cmd=route12&"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class, started).setup().get();

        // 700 m before the destination at 50 km/h: its street and the distance to it.
        fix(DEST_LAT - 0.0063, LON, 13.9f);
        settle();
        List<String> texts = texts(guidance);
        assertTrue(texts.toString(), texts.contains("Odengatan 1") && texts.contains("700 m"));

        // 290 m before it, the prompt.
        fix(DEST_LAT - 0.0026, LON, 13.9f);
        settle();
        assertTrue(spoken.toString(), lastSpoken().matches("\\d+ meters toDestination"));

        fix(DEST_LAT - 0.0001, LON, 5f);
        settle();
        assertEquals("youHaveReachedYourDestination", lastSpoken());
        assertEquals(guidance.getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aStopAddedOnTheWayIsRoutedThroughWithATurnThere() throws Exception {
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                waitForStart(drive(destination(), START_LAT))).setup().get();
        TravelPlanActivity plan = addStopOnTheWay(guidance, "Bakery", 59.3360f);
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("&ndest=2&"));
        List<String> texts = texts(plan);
        assertTrue(texts.toString(), texts.contains("Bakery") && texts.contains("Office") && texts.contains("Odengatan 1"));

        // 250 m before the stop, going north-west, the turn north-east there is announced.
        fix(59.33412, 18.06242, 13.9f);
        settle();
        assertTrue(spoken.toString(), lastSpoken().matches("in \\d+ meters turn right"));
    }

    /**
     * Adds a stop north-west of the start, at lat, as the map's popup adds it (on the way, not the
     * end) and opens the travel plan that guidance shows for it, once the route goes through it.
     */
    private TravelPlanActivity addStopOnTheWay(GuidanceActivity guidance, String name, float lat) throws Exception {
        Place stop = new Place((byte) 4, name, null, new GeoPoint(lat, 18.0600f));
        GuidanceDelegate.getInstance().askAddWaypoint(guidance, stop);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        TravelPlanActivity plan = Robolectric.buildActivity(TravelPlanActivity.class,
                shadowOf(guidance).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && Core.getInstance().navigator.getRoute().getDestinationCount()
                < Core.getInstance().navigator.getRoute().getSegments().size(); i++) {
            settle();
        }
        return plan;
    }

    /**
     * A stop on the way passed off the route: guidance offers to reroute, through the stops not
     * visited; a stop reached on the new route is told.
     */
    @Test
    public void aStopPassedOffTheRouteOffersARouteThroughTheStopsAhead() throws Exception {
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                waitForStart(drive(destination(), START_LAT))).setup().get();
        addStopOnTheWay(guidance, "Bakery", 59.3360f);
        addStopOnTheWay(guidance, "Library", 59.3400f);

        // Straight north from the start: the route's legs turn at the stops, 500 m to the west.
        fix(59.3360, LON, 13.9f);
        fix(59.3400, LON, 13.9f);
        settle();
        AlertDialog missed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Utils.formatMessage(498, "Bakery"), shadowOf(missed).getMessage().toString());
        Button reroute = missed.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(guidance.getString(R.string.BUTTON_REROUTE), reroute.getText().toString());
        reroute.performClick();
        // From the last fix (ahead by its speed) through the Library, never visited, to the destination.
        String route = "Route\\?cmd=route12&.*&fla=59340\\d\\d&flo=1806860&.*&ndest=2&.*&la0=5934000&lo0=1806000&la1=5934300&lo1=1806860&.*";
        for (int i = 0; i < 100 && !server.getRequests().stream().anyMatch(r -> r.matches(route)); i++) {
            settle();
        }
        assertTrue(server.getRequests().toString(), server.getRequests().stream().anyMatch(r -> r.matches(route)));
        // Guidance goes on along the new route.
        for (int i = 0; i < 100 && Core.getInstance().navigator.getRoute().getSegments().size() > 2; i++) {
            settle();
        }
        assertEquals("[Library, Office]", Core.getInstance().navigator.getRoute().getSegments().toString());
        // On from the Library towards the destination.
        fix(59.3410, 18.0629, 13.9f);
        settle();
        assertEquals(Utils.formatMessage(499, "Library"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theRoutesTrafficIsListedWithAMessagesDetails() throws Exception {
        // Without a route the traffic list closes.
        assertTrue(Robolectric.buildActivity(ShowTrafficActivity.class, new Intent(map, ShowTrafficActivity.class))
                .setup().get().isFinishing());
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                waitForStart(drive(destination(), START_LAT))).setup().get();
        // The traffic list, as the guidance screen opens it.
        ShowTrafficActivity traffic = Robolectric.buildActivity(ShowTrafficActivity.class,
                new Intent(guidance, ShowTrafficActivity.class)).setup().get();
        settle();
        ListView list = (ListView) ((ViewGroup) traffic.findViewById(R.id.more_content)).getChildAt(0);
        assertEquals(texts(traffic).toString(), 1 + 2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        TrafficDetailsActivity details = Robolectric.buildActivity(TrafficDetailsActivity.class,
                shadowOf(traffic).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && !texts(details).contains("Sveavägen northbound at Odenplan"); i++) {
            settle();
        }
        List<String> texts = texts(details);
        assertTrue(texts.toString(), texts.contains("Two lanes blocked after a collision, queues of about 2 km."));
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("Traffic?type=details2&ids=1,4711"));

        // Avoiding it: the straight legs have no way around.
        View avoid = details.findViewById(R.id.buttonText);
        assertEquals(details.getString(R.string.BUTTON_AVOID), ((TextView) avoid).getText().toString());
        while (!avoid.isClickable()) {
            avoid = (View) avoid.getParent();
        }
        avoid.performClick();
        String noDetour = "No way around Accident on E4 was found; the route stays as it is.";
        for (int i = 0; i < 100 && !noDetour.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
            settle();
        }
        assertEquals("No way around Accident on E4 was found; the route stays as it is.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Turned while a detour is asked: the turned screen's wait closes on the answer. */
    @Test
    public void aDetourAskedBeforeTheScreenTurnsClosesTheTurnedScreensWait() throws Exception {
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                waitForStart(drive(destination(), START_LAT))).setup().get();
        ShowTrafficActivity traffic = Robolectric.buildActivity(ShowTrafficActivity.class,
                new Intent(guidance, ShowTrafficActivity.class)).setup().get();
        settle();
        ((ListView) ((ViewGroup) traffic.findViewById(R.id.more_content)).getChildAt(0)).performItemClick(null, 0, 0);
        ActivityController<TrafficDetailsActivity> details = Robolectric.buildActivity(TrafficDetailsActivity.class,
                shadowOf(traffic).getNextStartedActivity()).setup();
        for (int i = 0; i < 100 && !texts(details.get()).contains("Sveavägen northbound at Odenplan"); i++) {
            settle();
        }
        View avoid = details.get().findViewById(R.id.buttonText);
        while (!avoid.isClickable()) {
            avoid = (View) avoid.getParent();
        }
        Dialog wait;
        // The answer is held (its key update takes this lock) until the screen has turned.
        synchronized (ByteStore.lock) {
            avoid.performClick();
            details.recreate();
            wait = ShadowDialog.getLatestDialog();
        }
        String noDetour = "No way around Accident on E4 was found; the route stays as it is.";
        for (int i = 0; i < 100 && !noDetour.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
            settle();
        }
        assertEquals(noDetour, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(wait.isShowing());
    }

    /** Share in guidance's menu, with follow me ticked: the text shared ends with the server's link to follow the drive. */
    @Test
    public void aSharedDriveCarriesTheServersLinks() throws Exception {
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                waitForStart(drive(destination(), START_LAT))).setup().get();
        guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.guidance_more_button).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.guidance_menu_list)).performItemClick(null, 0, 0);
        AlertDialog followMe = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) followMe.findViewById(R.id.isFollowMe)).setChecked(true);
        followMe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent chooser = waitForStart(guidance);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("&flw=1"));
        assertTrue(text, text.matches(".*Office.* http://127.0.0.1/place\\?la=5934300&lo=1806860 I arrive at .+\\. "
                + "Follow me on the way: http://127.0.0.1/follow/\\d+"));
    }

    /** Stop navigation in guidance's menu, answered No: the drive goes on and guidance stays. */
    @Test
    public void answeringNoToStopNavigationKeepsTheDrive() throws Exception {
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                waitForStart(drive(destination(), START_LAT))).setup().get();
        guidance.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.guidance_cancel_navigation).performClick();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guidance.getString(R.string.BUTTON_NO), stop.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        stop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(Core.getInstance().navigator.isActive());
        assertFalse(guidance.isFinishing());
    }

    @Test
    public void theWeatherIsTheForecastOfThePosition() throws Exception {
        ShowWeatherActivity screen = weather();
        assertEquals("[Today: cloudy, 4°C, Tomorrow: light snow, 1°C, Wednesday: sunny, -2°C, Weather for Stockholm]",
                texts(screen).toString());
    }

    /** A forecast day without a picture is left out; the days after it are each shown once. */
    @Test
    public void theForecastDaysAfterOneWithoutAPictureAreShownOnce() throws Exception {
        ShowWeatherActivity screen = weather();
        RecyclableBitmap picture = screen.weatherItems.get(0).getImage();
        screen.onResultReceived(null, 31, new Object[] { null, null, "Thursday: fog, 0°C", null });
        screen.onResultReceived(null, 31, new Object[] { null, null, "Friday: sunny, 2°C", picture });
        screen.onResultReceived(null, 31, new Object[] { null, null, "Saturday: sunny, 3°C", picture });
        settle();
        assertEquals("[Today: cloudy, 4°C, Tomorrow: light snow, 1°C, Wednesday: sunny, -2°C, Friday: sunny, 2°C, "
                + "Saturday: sunny, 3°C, Weather for Stockholm]", texts(screen).toString());
    }

    /** An answer's title, as it comes on the request's thread, becomes the screen's title. */
    @Test
    public void aForecastTitleFromTheRequestsThreadIsShown() throws Exception {
        final ShowWeatherActivity screen = weather();
        final RecyclableBitmap picture = screen.weatherItems.get(0).getImage();
        final List<Throwable> thrown = new ArrayList<Throwable>();
        Thread answer = new Thread(() -> screen.onResultReceived(null, 31, new Object[] { "Weather for Uppsala", null, "Thursday: fog, 0°C", picture }));
        answer.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
        answer.start();
        answer.join();
        settle();
        assertEquals("[]", thrown.toString());
        assertEquals("Weather for Uppsala", screen.getTitle().toString());
    }

    /** The weather screen of Stockholm, once the server's three days are shown. */
    private ShowWeatherActivity weather() throws InterruptedException {
        Intent intent = new Intent(map, ShowWeatherActivity.class);
        intent.putExtra("position", new float[] { 59.33f, 18.07f });
        ShowWeatherActivity screen = Robolectric.buildActivity(ShowWeatherActivity.class, intent).setup().get();
        ViewGroup forecast = screen.findViewById(R.id.forecast);
        for (int i = 0; i < 100 && forecast.getChildCount() < 3; i++) {
            settle();
        }
        return screen;
    }

    @Test
    public void aDestinationWhereTheUserStandsNeedsNoRoute() throws Exception {
        drive(destination(), DEST_LAT);
        assertEquals(map.getString(R.string.INFO_YOU_ARE_ALREADY_THERE), ShadowToast.getTextOfLatestToast());
        assertFalse(server.getRequests().toString(), server.getRequests().toString().contains("Route?"));
    }

    @Test
    public void aFailedRouteRequestClosesItsProgressAndShowsTheError() throws Exception {
        server.stop();
        DestinationInfoActivity info = drive(destination(), START_LAT);
        // A request that fails before its wait would show shows no wait; the error comes all the same.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && (progress == null ? ShadowAlertDialog.getLatestAlertDialog() == null : progress.isShowing()); i++) {
            settle();
        }
        assertTrue(progress == null || !progress.isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error != progress && error.isShowing());
        assertEquals(Utils.errorMessage((byte) -10, null), shadowOf(error).getMessage().toString());
        assertEquals(null, shadowOf(info).getNextStartedActivity());
    }

    private String lastSpoken() {
        synchronized (spoken) {
            return spoken.isEmpty() ? "" : spoken.get(spoken.size() - 1);
        }
    }

    /** The place 1.5 km north of the start, with its street. */
    private static Place destination() {
        Address address = new Address();
        address.setStreet("Odengatan 1");
        return new Place((byte) 4, "Office", address, new GeoPoint((float) DEST_LAT, (float) LON));
    }

    /**
     * Opens the place's information, as a search or a favourite does, and presses Drive with a
     * fresh fix at lat on the start's meridian (a fix older than 1.2 s no longer counts).
     */
    private DestinationInfoActivity drive(Place place, double lat) throws InterruptedException {
        Intent intent = new Intent(map, DestinationInfoActivity.class);
        DestinationInfoActivity.putDestinationExtra(intent, place);
        DestinationInfoActivity info = Robolectric.buildActivity(DestinationInfoActivity.class, intent).setup().get();
        fix(lat, LON, 0);
        info.findViewById(R.id.destination_info_drive).performClick();
        return info;
    }

    /** A GPS fix through the LocationManager, once the core has taken it. */
    private void fix(double lat, double lon, float metresPerSecond) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(metresPerSecond);
        location.setBearing(0);
        location.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            GpsFix position = Core.getInstance().events.getLastPosition();
            // Taken, though 1.2 s without a further fix makes it stale (status 1).
            if ((position.status == 0 || metresPerSecond > 0) && Math.abs(position.latitude - lat) < 5e-4 && Math.abs(position.longitude - lon) < 5e-4) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("fix not taken: " + Core.getInstance().events.getLastPosition());
    }

    /** The next screen the activity starts, once the answer it waits for has come. */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }
}
