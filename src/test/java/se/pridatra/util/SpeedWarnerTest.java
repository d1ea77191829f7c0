package se.pridatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.CoreFixture;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.MessageEntry;
import se.pridatra.model.PlaceList;

/**
 * The speed limit rule: a warning once the speed passes the limit plus the chosen margin; a new
 * state is taken at once when the limit changes, otherwise only after it held 2.5 s.
 */
public class SpeedWarnerTest {

    private static int limit = 30;

    private final SpeedWarner warner = Core.getInstance().serverLink;
    private final UserSettings settings = UserSettings.getInstance();

    @BeforeClass
    public static void startCore() {
        CoreFixture.start();
    }

    @Before
    public void warnWithBeepAndOneMarginStep() {
        settings.setSpeedCameraWarning(false);
        settings.setImperialUnits(false);
        settings.cacheLevel = 2;
        settings.cacheMode = 1;
        // Every test starts on a limit of its own, so no state of an earlier one is held.
        limit += 10;
    }

    private SpeedWarning at(float speed, int limit) {
        final GpsFix fix = new GpsFix(59.3f, 18.0f, 0);
        fix.speed = speed;
        return warner.evaluate(fix, limit, null);
    }

    @Test
    public void warnsAboveTheLimitPlusTheMargin() {
        assertNull(at(limit + 5, limit));
        limit += 10;
        final SpeedWarning over = at(limit + 6, limit);
        assertEquals(1, over.type);
        assertEquals(limit, over.speed);
        assertEquals(47, over.soundId);
        assertEquals(-1, over.camDistance);
    }

    @Test
    public void marginGrowsByStepsAndOnlyWithinSixSteps() {
        settings.cacheMode = 3;
        assertNull(at(limit + 15, limit));
        limit += 10;
        settings.cacheMode = 0;
        assertEquals(limit, at(limit + 1, limit).speed);
        settings.cacheMode = 7;
        try {
            at(limit + 1, limit);
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("seven margin steps accepted");
    }

    @Test
    public void aWarningHoldsUntilTheSpeedStaysDownOrTheLimitChanges() {
        assertEquals(limit, at(limit + 20, limit).speed);
        // Back under the limit at once: the warning still holds.
        assertEquals(limit, at(limit - 10, limit).speed);
        // A new limit takes the new state at once.
        assertNull(at(limit - 10, limit + 10));
    }

    @Test
    public void silencedOrSwitchedOffWarnsNoMore() {
        assertEquals(limit, at(limit + 20, limit).speed);
        SpeedWarner.silence();
        assertNull(at(limit + 20, limit));
        limit += 10;
        assertEquals(limit, at(limit + 20, limit).speed);
        settings.cacheLevel = 1;
        assertEquals(-1, at(limit + 20, limit).soundId);
        settings.cacheLevel = 0;
        assertNull(at(limit + 20, limit));
    }

    @Test
    public void aCameraAfterAnotherPartOfTheRouteWarns() {
        final PlaceList route = new PlaceList(4, 2);
        final MessageEntry shop = new MessageEntry();
        shop.position = new GeoPoint(59.31f, 18.0f);
        route.addNotice(shop);
        // A camera with limit 20 km/h, 56 m ahead (north) of a fix heading north.
        final MessageEntry camera = new MessageEntry();
        camera.entryKind = 1;
        camera.label = "1#20#500#90,45";
        camera.position = new GeoPoint(59.3005f, 18.0f);
        route.addNotice(camera);
        final GpsFix fix = new GpsFix(59.3f, 18.0f, 90);
        fix.speed = 30;
        final SpeedWarning warning = warner.evaluate(fix, limit, route);
        assertEquals(20, warning.speed);
        assertEquals(camera.position, warning.cameraPosition);
    }

    @Test
    public void camerasLoadedAroundAPointFarAwayAreNotMatched() {
        final PlaceList cameras = new PlaceList(4, 2);
        final MessageEntry camera = new MessageEntry();
        camera.entryKind = 1;
        camera.label = "1#20#500#90,45";
        camera.position = new GeoPoint(59.3005f, 18.0f);
        cameras.addNotice(camera);
        cameras.locked = true;
        // Cameras loaded within 1000 m of a point 2.2 km north of the fix.
        cameras.origin = new GeoPoint(59.32f, 18.0f);
        cameras.radius = 1000;
        warner.cameraSource = cameras;
        settings.setSpeedCameraWarning(true);
        final GpsFix fix = new GpsFix(59.3f, 18.0f, 90);
        fix.speed = 30;
        assertNull(warner.evaluate(fix, limit, null));
    }
}
