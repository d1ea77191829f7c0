package se.pridatra.core.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.CoreFixture;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.Place;
import se.pridatra.model.RouteTrack;

/** Requests written with ProtocolWriter and responses read with CountingDataInputStream. */
public class ProtocolTest {

    @BeforeClass
    public static void startCore() {
        CoreFixture.start();
    }

    /** Waits for the one answer a request gives. */
    static class Answer implements ResponseListener {
        final CountDownLatch done = new CountDownLatch(1);
        Object data;
        byte error;

        public void onResultReceived(ServerRequest request, int type, Object data) {
            this.data = data;
            done.countDown();
        }

        public void onRequestError(ServerRequest request, int type, byte errorCode, Object data) {
            this.error = errorCode;
            done.countDown();
        }

        Answer await() throws InterruptedException {
            assertTrue("no answer", done.await(5, TimeUnit.SECONDS));
            return this;
        }
    }

    private static GpsFix fix(float lat, float lon, float speed) {
        final GpsFix fix = new GpsFix(lat, lon, 0);
        fix.speed = speed;
        return fix;
    }

    @Test
    public void tripReportBodyCarriesTheRecordedTrip() throws Exception {
        final GpsFix first = fix(59.3f, 18.0f, 40);
        final RouteTrack track = new RouteTrack(true, first, 1);
        GpsFix previous = null;
        for (int i = 0; i < 4; i++) {
            final GpsFix next = i == 0 ? first : fix(59.3f + i * 0.001f, 18.0f, 40 + i * 10);
            track.updateTrack(previous, next);
            previous = next;
        }
        track.markUploaded();
        track.tripType = 2;
        track.comment = "to work";
        track.destination = new Place((byte) 4, "Office", null, new GeoPoint(59.31f, 18.01f));
        CoreFixture.responses.put(26, new byte[0]);

        final Answer answer = new Answer();
        final ServerRequest request = ServerRequest.createTripReportUpload(track, answer);
        assertNull(answer.await().data);

        final CountingDataInputStream in = new CountingDataInputStream(request.getBody(), false);
        in.readInt();
        assertEquals(0, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals((int) track.getDistance(), in.readInt());
        assertTrue(track.getDistance() > 300f);
        assertEquals((int) (track.startTime / 1000L), in.readInt());
        assertEquals(track.duration, in.readInt());
        assertEquals(0, in.readByte());
        assertEquals("to work", in.readShortString());
        assertEquals(0, in.readShort());
        assertEquals(700, in.readShort());
        assertEquals(55, in.readInt());
        assertEquals(first.getLatitudeMicro(), in.readInt());
        assertEquals(first.getLongitudeMicro(), in.readInt());
        assertEquals(previous.getLatitudeMicro(), in.readInt());
        assertEquals(previous.getLongitudeMicro(), in.readInt());
        assertEquals((int) (track.endTime / 1000L), in.readInt());
        assertTrue(in.readBoolean());
        assertEquals("Office", in.readString());
        assertEquals(false, in.readBoolean());
        assertEquals(track.destination.position.getLatitudeMicro(), in.readInt());
        assertEquals(track.destination.position.getLongitudeMicro(), in.readInt());
        // The track: one segment holding the recorded points, closed (type 0).
        assertEquals(1, in.readShort());
        assertEquals(0, in.readByte());
        assertEquals(2, in.readShort());
        assertEquals(first.getLatitudeMicro(), in.readInt());
    }

    @Test
    public void truncatedResponseIsReportedAsAnError() throws Exception {
        final ProtocolWriter reply = new ProtocolWriter();
        reply.writeShort(3);
        reply.writeBoolean(true);
        CoreFixture.responses.put(51, reply.toByteArray());

        final Answer answer = new Answer() {{ ServerRequest.createFaqRequest(this); }}.await();

        assertNull(answer.data);
        assertEquals(-10, answer.error);
    }

    @Test
    public void fieldLayoutsReadBackAsWritten() throws Exception {
        final ProtocolWriter out = new ProtocolWriter();
        out.writeString(null);
        out.writeString("x".repeat(200));
        out.writeShortString(null);
        out.writeStringArray(new String[] { "a", null });
        out.writeShort(-1);
        out.writeInt(70000);
        out.writeShort(1234);
        out.writeByte(-6);
        out.writeByte(0x03);
        out.writeByte(0x10);

        final CountingDataInputStream in = new CountingDataInputStream(out.toByteArray(), false);
        assertNull(in.readString());
        // writeString cuts at 127 bytes.
        assertEquals(127, in.readString().length());
        assertNull(in.readShortString());
        assertArrayEquals(new String[] { "a", null }, in.readStringArray());
        assertEquals(70000, in.readCompactInt());
        assertEquals(1234, in.readCompactInt());
        assertEquals(-3, in.readVarInt());
        assertEquals(272, in.readVarInt());
        assertEquals(-1, in.read());
    }
}
