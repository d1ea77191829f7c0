package se.pridatra.route.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.CoreFixture;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.gps.Core;
import se.pridatra.gps.GpsManager;
import se.pridatra.gps.Navigation;
import se.pridatra.model.GpsFix;
import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficMessage;

/**
 * Guidance over a route read from the stream a route request answers with: four junctions (two
 * plain, then two road events with one prompt) and 9 points, 0.0005 degrees (55.56 m) apart,
 * first north, then east.
 */
public class RouteGuidanceTest {

    @BeforeClass
    public static void startCore() {
        CoreFixture.start();
    }

    /** Writes one junction at lat, lon (1e-5 degrees) and its extra points, each 50 units on. */
    private static void junction(ProtocolWriter out, int lat, int lon, String name, int speedKmh, int type,
            String exit, String prompt, int extraCount, boolean east) throws IOException {
        out.writeInt(lat);
        out.writeInt(lon);
        out.writeString(name);
        out.writeByte(0);
        out.writeByte(speedKmh / 2);
        out.writeByte(0);
        out.writeByte(type);
        out.writeString(exit);
        out.writeString(null);
        out.writeByte(-1);
        out.writeByte(0);
        out.writeString(null);
        if (type != 52) {
            out.writeShortString(prompt);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeString(null);
        }
        out.writeShort(extraCount);
        for (int i = 0; i < extraCount; i++) {
            out.writeByte(east ? 0 : 100);
            out.writeByte(east ? 100 : 0);
        }
    }

    private static Route read(int junctionCount, int pointCount) throws IOException {
        final ProtocolWriter out = new ProtocolWriter();
        out.writeByte(1);
        out.writeString("Office");
        out.writeShortString("via E4");
        out.writeString("R1");
        out.writeLong(0L);
        out.writeByte(0);
        out.writeShort(2);
        out.writeShort(junctionCount);
        out.writeInt(pointCount);
        junction(out, 5930000, 1800000, "Start", 50, 52, null, null, 2, false);
        junction(out, 5930150, 1800000, "Main St", 80, 52, null, null, 1, false);
        junction(out, 5930250, 1800000, "Exit", 80, 8, "E4", "Turn right", 2, true);
        junction(out, 5930250, 1800150, "Goal", 50, 40, null, "Turn right", 0, true);
        for (int i = 0; i < 4; i++) out.writeInt(0);
        final Route route = new Route(null, new Vector(), 0, 2, 0, null, false, null, null, false, 0);
        route.read(new CountingDataInputStream(out.toByteArray(), false));
        return route;
    }

    private static Route route() throws IOException {
        return read(4, 9);
    }

    @Test
    public void readsJunctionsDistancesAndTravelTimes() throws IOException {
        final Route route = route();

        assertEquals(9, route.getPointCount());
        assertEquals(4, route.getJunctionCount());
        assertEquals(2, route.getDestinationCount());
        assertEquals(5, route.getDestinationPointIndex(0));
        assertSame(route.getPoint(8), route.getLastDestination());
        // Points between junctions belong to the junction they lead to.
        assertEquals(1, route.getJunctionIndexAt(2));
        assertEquals(2, route.getJunctionIndexAt(4));
        assertEquals(2, route.getJunctionIndexAt(5));
        assertEquals(55.56f, route.getPoint(1).distance, 0.5f);
        assertEquals(277.8f, route.getPoint(5).distance, 0.5f);
        assertEquals(Math.round(route.getPoint(8).distance), route.totalDistance);
        // Seconds to each junction at the speed of the leg before it: 166.7 m at 50 km/h, then
        // 111.1 m at 80 km/h.
        assertEquals(12, route.getJunction(1).startIndex);
        assertEquals(17, route.getJunction(2).startIndex);
        // Junctions with one prompt share one Speech, which knows both points.
        final Speech speech = route.getDestination(0).getSpeech();
        assertSame(speech, route.getDestination(1).getSpeech());
        assertEquals(5, speech.findRequest(0));
        assertEquals(8, speech.findRequest(6));
        // Exit signs are shown from the plain junctions within 2000 m before the exit.
        final String[] exits = route.getJunction(2).descriptions;
        assertArrayEquals(new String[] { "E4", null }, exits);
        assertSame(exits, route.getJunction(1).descriptions);
        assertEquals(2000 - 111, route.getJunction(1).displayTime);
        assertEquals(2000 - 278, route.getJunction(0).displayTime);
        assertNull(route.getJunction(3).descriptions);
    }

    @Test
    public void inconsistentRoutesAreRefused() {
        for (int[] counts : new int[][] { { 0, 9 }, { 4, 10 }, { 4, 3 } }) {
            try {
                read(counts[0], counts[1]);
                fail(counts[0] + " junctions, " + counts[1] + " points accepted");
            } catch (IOException expected) {
            }
        }
    }

    private static RoadSegment incident(int start, int end, int seconds, int severity) {
        final ProtocolWriter out = new ProtocolWriter();
        try {
            out.writeInt(start);
            out.writeInt(end);
            out.writeShort(seconds);
            out.writeInt(0);
            out.writeByte(severity);
            out.writeByte(30);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return new RoadSegment(new CountingDataInputStream(out.toByteArray(), false));
    }

    @Test
    public void trafficDelaysAndTheNextIncidentAhead() throws IOException {
        final Route route = route();
        final TileData traffic = new TileData(1L, 0, 0, 0);
        traffic.shapes = new RoadSegment[] { incident(2, 4, 120, 2), incident(4, 6, 60, 3), incident(7, 8, 30, 1) };
        route.setGuidance(traffic);
        Core.getInstance().preferences.setTrafficEnabled(true);

        assertEquals(210, route.getTrafficDelay(0, 0, 0));
        // Half of the first incident lies behind point 3.
        assertEquals(60 + 60 + 30, route.getTrafficDelay(3, 0, 0));
        // The two severe incidents overlap and come as one; the mild one is left out.
        final RoadSegment next = route.getNextIncident(0);
        assertEquals(2, next.startIndex);
        assertEquals(6, next.endIndex);
        assertEquals(180, next.seconds);
        assertEquals(3, next.priority);
        assertEquals(120, traffic.shapes[0].seconds);
        // An avoided stretch is no longer reported.
        route.addAvoided(next);
        assertNull(route.getNextIncident(0));

        Core.getInstance().preferences.setTrafficEnabled(false);
        assertEquals(0, route.getTrafficDelay(0, 0, 0));
        assertNull(route.getGuidance());
    }

    private static TrafficMessage message(int id, int kind) {
        final TrafficMessage message = new TrafficMessage();
        message.messageId = id;
        message.kind = (byte) kind;
        return message;
    }

    @Test
    public void trafficMessagesAreRemovedAndFilteredByFlags() {
        final TileData traffic = new TileData(0x6, 0);
        traffic.addEntry(message(1, 1));
        traffic.addEntry(message(2, 2));
        traffic.addEntry(message(3, 1));

        // A message the detour avoids is removed before any nearby selection was made.
        traffic.removeEntry(3);
        assertEquals(2, traffic.entryCount());
        // Narrower flags drop every message they no longer cover, the first one included.
        assertTrue(traffic.updateFlags(0x4, 0));
        assertEquals(1, traffic.entryCount());
        assertEquals(2, traffic.getEntry(0).messageId);
    }

    private static GpsFix at(int lat, int lon) {
        return new GpsFix(lat / 100000f, lon / 100000f, 0);
    }

    @Test
    public void navigatorFollowsThePositionAlongTheRoute() throws IOException {
        final Route route = route();
        final Navigation navigator = Core.getInstance().navigator;
        navigator.onResultReceived(null, 6, route);
        assertEquals(3, navigator.getState());
        assertSame(route.getPoint(8), navigator.getDestination());

        navigator.setPosition(at(5930070, 1800000));
        assertEquals(2, navigator.getRouteIndex());
        assertEquals(33.3f, navigator.getRouteOffset(), 0.5f);
        assertSame(route.getDestination(0), navigator.getCurrentEvent());
        assertSame(route.getDestination(1), navigator.getNearestEvent());
        assertEquals(277.8f - 77.8f, navigator.getDistanceToEvent(), 1f);
        assertEquals(50, navigator.getLimitStatus());
        assertEquals(route.totalDistance - 78, navigator.getRouteDistance(), 1);

        // Past the exit the goal is the event ahead, on the 80 km/h leg east.
        navigator.setPosition(at(5930250, 1800075));
        assertEquals(7, navigator.getRouteIndex());
        assertSame(route.getDestination(1), navigator.getCurrentEvent());
        assertNull(navigator.getNearestEvent());
        assertEquals(80, navigator.getLimitStatus());

        // 1 km off the road: off the route until the position is back on it.
        navigator.setPosition(at(5931150, 1800075));
        assertTrue(navigator.isOffRoute());
        assertEquals(7, navigator.getRouteIndex());
        navigator.setPosition(at(5930250, 1800125));
        assertEquals(3, navigator.getState());
        assertEquals(8, navigator.getRouteIndex());
    }

    @Test
    public void positionStepsAlongATunnelStopAtTheGoal() throws IOException {
        final Route route = route();
        // The goal's leg is a tunnel (type 1): a lost fix is replaced by a step along the route.
        route.getJunction(3).type = 1;
        final Navigation navigator = Core.getInstance().navigator;
        navigator.onResultReceived(null, 6, route);
        navigator.setPosition(at(5930250, 1800125));
        assertEquals(8, navigator.getRouteIndex());

        final GpsManager events = Core.getInstance().events;
        final GpsFix before = events.lastPosition;
        final long previousTime = events.previousTime;
        try {
            // A minute without signal at 70 km/h reaches well past the goal, 14 m ahead.
            events.previousTime = System.currentTimeMillis() - 60000;
            final GpsFix lost = at(5930250, 1800125);
            lost.status = 1;
            events.updatePosition(lost, false, -1);
            assertEquals(4, events.lastPosition.status);
            assertEquals(route.getPoint(8).latitude, events.lastPosition.latitude, 1e-6f);
            assertEquals(route.getPoint(8).longitude, events.lastPosition.longitude, 1e-6f);
        } finally {
            events.lastPosition = before;
            events.previousTime = previousTime;
        }
    }

    @Test(timeout = 10000)
    public void simulatedDriveGoesAtTheSpeedOfTheLeg() throws Exception {
        final Navigation navigator = Core.getInstance().navigator;
        navigator.onResultReceived(null, 6, route());
        navigator.setPosition(at(5930070, 1800000));

        final GpsManager events = Core.getInstance().events;
        final GpsFix before = events.lastPosition;
        try {
            final GpsFix manual = at(5930070, 1800000);
            manual.status = 2;
            events.lastPosition = manual;
            events.updateRoute();
            GpsFix simulated = events.lastPosition;
            while (simulated.status != 3) {
                Thread.sleep(10);
                simulated = events.lastPosition;
            }
            assertEquals(50f, simulated.speed, 0f);
        } finally {
            events.finishRoute();
            while (events.isRouteActive()) Thread.sleep(10);
            events.lastPosition = before;
        }
    }
}
