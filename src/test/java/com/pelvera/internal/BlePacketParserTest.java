package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The BLE advertisement parser on packets built here: an iBeacon of the tracked UUID, one of
 * another UUID, sBeacon and Kontakt.io telemetry, and a packet cut short.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlePacketParserTest {
    private static final UUID TRACKED = UUID.fromString("d08c7ee8-0340-4ff1-86f4-0a33feebb76c");
    private static final byte[] FLAGS = {2, 0x01, 0x06};

    private final BlePacketParser mParser = new BlePacketParser(TRACKED);

    /** Flags, then an iBeacon manufacturer record: 4c 00 02 15, UUID, major, minor, power. */
    static byte[] iBeaconPacket(UUID uuid, int major, int minor) {
        ByteBuffer packet = ByteBuffer.allocate(FLAGS.length + 27);
        packet.put(FLAGS).put((byte) 26).put((byte) 0xff).put(new byte[] {0x4c, 0x00, 0x02, 0x15});
        packet.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        packet.putShort((short) major).putShort((short) minor).put((byte) -59);
        return packet.array();
    }

    @Test
    public void iBeaconOfTheTrackedUuidGivesItsBeacon() {
        Pair<Beacon, BeaconTelemetry> result = mParser.parseBlePacket(iBeaconPacket(TRACKED, 40000, 7));

        assertEquals(new Beacon(TRACKED.toString(), 40000, 7), result.first);
        assertEquals(Integer.valueOf(-59), result.second.transmissionPower);
        assertNull(result.second.batteryLevel);
        assertNull(mParser.parseBlePacket(iBeaconPacket(UUID.randomUUID(), 1, 2)));
    }

    @Test
    public void telemetryPacketsGiveBatteryAndTemperatureWithoutBeacon() {
        // sBeacon: manufacturer f9 00, battery byte at 16, temperature at 17
        byte[] sBeacon = new byte[2 + 19];
        sBeacon[0] = 20;
        sBeacon[1] = (byte) 0xff;
        sBeacon[2] = (byte) 0xf9;
        sBeacon[2 + 16] = (byte) 200;
        sBeacon[2 + 17] = 23;
        Pair<Beacon, BeaconTelemetry> result = mParser.parseBlePacket(sBeacon);
        assertNull(result.first);
        assertEquals(Integer.valueOf(88), result.second.batteryLevel); // (200 + 120) / 3.6
        assertEquals(Integer.valueOf(23), result.second.temperature);

        // Kontakt.io: service data 0d d0, battery percentage at 8
        byte[] kontakt = {10, 0x16, 0x0d, (byte) 0xd0, 0, 0, 0, 0, 0, 0, 64};
        assertEquals(Integer.valueOf(64), mParser.parseBlePacket(kontakt).second.batteryLevel);
    }

    @Test
    public void recordRunningPastThePacketEndIsIgnored() {
        byte[] cut = Arrays.copyOf(iBeaconPacket(TRACKED, 1, 2), 20);
        assertNull(mParser.parseBlePacket(cut));
    }
}
