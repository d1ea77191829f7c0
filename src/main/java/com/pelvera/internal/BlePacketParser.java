/*
 * Walks a BLE scan record as a sequence of length-prefixed structures and pulls beacon identity
 * and telemetry out of the ones it recognises. A manufacturer-data structure is matched either
 * against a 20-byte filter built in the constructor, which gives a Beacon and transmit power, or
 * against SBEACON_FILTER, which gives battery and temperature. A 9-byte service-data structure
 * that starts with KONTAKT_SERVICE_DATA_UUID gives battery only. Values from later structures
 * overwrite earlier ones, and the result is null when nothing was recognised.
 */
package com.pelvera.internal;

import android.util.Pair;

import com.pelvera.internal.utilities.DebugLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BlePacketParser {
    private static final String TAG = "BlePacketParser";
    /**
     * Exact payload length, after the type byte, that a service-data structure must have before
     * its prefix is checked; its byte 8 is read as battery.
     */
    private static final int KONTAKT_MANUFACTURER_DATA_LENGTH = 9;
    /**
     * 20 filter bytes plus 2 major, 2 minor and 1 power byte, so the last read, at payload offset
     * 24, stays inside the structure.
     */
    private static final int MIN_IBEACON_MANUFACTURER_DATA_LENGTH = 25;
    /**
     * Keeps the reads at payload offsets 16 and 17 inside the structure.
     */
    private static final int MIN_SBEACON_MANUFACTURER_DATA_LENGTH = 19;
    private static final byte MANUFACTURER_DATA_TYPE = -1;
    private static final byte SERVICE_DATA_TYPE = 22;

    private static final byte[] IBEACON_FILTER = {0x4c, 0x0, 0x2, 0x15};
    private static final byte[] KONTAKT_SERVICE_DATA_UUID = {0x0d, (byte) 0xd0};
    private static final byte[] SBEACON_FILTER = {(byte) 0xf9, 0x00};

    /**
     * IBEACON_FILTER followed by the 16 UUID bytes; a manufacturer payload must start with all 20
     * to count as a beacon.
     */
    private byte[] mYextIBeaconFilter;

    /**
     * ByteBuffer writes big-endian, most significant half first, so a packet matches only when its
     * UUID bytes appear in that same order.
     */
    public BlePacketParser(final UUID uuid) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        byte[] uuidBytes = byteBuffer.array();
        mYextIBeaconFilter = new byte[IBEACON_FILTER.length + uuidBytes.length];
        System.arraycopy(IBEACON_FILTER, 0, mYextIBeaconFilter, 0, IBEACON_FILTER.length);
        System.arraycopy(uuidBytes, 0, mYextIBeaconFilter, IBEACON_FILTER.length, uuidBytes.length);
    }

    public Pair<Beacon, BeaconTelemetry> parseBlePacket(final byte[] scanRecord) {
        boolean isIBeacon;
        boolean isSBeacon;
        Integer tx = null;
        int numBytesParsed = 0;
        int currentIndex = 0;
        int dataLength;
        byte dataType;
        Beacon beacon = null;
        Integer battery = null;
        Integer temperature = null;

        while (currentIndex < scanRecord.length) {
            // Read the length of the data packet
            dataLength = scanRecord[currentIndex++] & 0xff;
            // A zero length byte has no type byte; the loop simply moves on to the next byte.
            if (dataLength == 0) {
                continue;
            }
            // The data packet must fit inside the scan record
            if (dataLength > scanRecord.length - currentIndex) {
                // A truncated structure ends parsing, but values found in earlier structures are
                // still returned.
                break;
            }

            // Read the BLE type of data packet
            dataType = scanRecord[currentIndex++];
            // The length byte also counts the type byte
            dataLength--;

            // Manufacturer data: check for an iBeacon with our UUID or an sBeacon
            if (dataType == MANUFACTURER_DATA_TYPE) {
                // The length check keeps the 20-byte filter comparison inside this structure.
                isIBeacon = dataLength >= MIN_IBEACON_MANUFACTURER_DATA_LENGTH;
                if (isIBeacon) {
                    for (int i = 0; i < mYextIBeaconFilter.length; ++i) {
                        if (mYextIBeaconFilter[i] != scanRecord[currentIndex + i]) {
                            isIBeacon = false;
                            break;
                        }
                    }
                }

                // Checked only when the beacon filter did not match, so one structure yields at
                // most one kind of result.
                isSBeacon = !isIBeacon && dataLength >= MIN_SBEACON_MANUFACTURER_DATA_LENGTH;
                if (isSBeacon) {
                    for (int i = 0; i < SBEACON_FILTER.length; ++i) {
                        if (SBEACON_FILTER[i] != scanRecord[currentIndex + i]) {
                            isSBeacon = false;
                            break;
                        }
                    }
                }

                if (isIBeacon) {
                    // numBytesParsed is never changed, so i is 4 bytes into the payload, at the
                    // UUID bytes that just matched the filter, and proximityUuid always equals the
                    // constructor's UUID. Major sits at i+16..17 and minor at i+18..19. The power
                    // byte at i+20 is sign-extended, so 0xC5 becomes -59.
                    int i = currentIndex + numBytesParsed + 4;
                    byte[] proximityUuidBytes = Arrays.copyOfRange(scanRecord, i, i + 16);
                    String proximityUuid = bytesToUUID(proximityUuidBytes).toString();
                    int major = bytesToInt(
                            Arrays.copyOfRange(scanRecord, i + 16, (i + 16 + 1) + 1));
                    int minor = bytesToInt(
                            Arrays.copyOfRange(scanRecord, i + 16 + 2, (i + 16 + 3) + 1));
                    tx = (int) scanRecord[i + 16 + 4];
                    beacon = new Beacon(proximityUuid, major, minor);
                } else if (isSBeacon) {
                    DebugLog.d(TAG, "sBeacon packet received");
                    int i = currentIndex + numBytesParsed;
                    // Scales the unsigned byte at offset 16 and caps the result at 100: raw 200
                    // gives (200+120)/3.6 = 88.9, truncated to 88, and any raw value of 240 or
                    // more gives 100.
                    battery = Math.min(
                            (int) (((float) (scanRecord[i + 16] & 0xff) + 120.0f) / 3.6f), 100);
                    // Read unsigned, so the range is 0 to 255.
                    temperature = scanRecord[i + 17] & 0xff;
                }
            } else if (dataType == SERVICE_DATA_TYPE && dataLength == KONTAKT_MANUFACTURER_DATA_LENGTH) {
                // Service data: verify that it was sent from Kontakt.io
                boolean isKontakt = true;
                for (int i = 0; i < KONTAKT_SERVICE_DATA_UUID.length; ++i) {
                    if (KONTAKT_SERVICE_DATA_UUID[i] != scanRecord[currentIndex + i]) {
                        isKontakt = false;
                        break;
                    }
                }
                if (isKontakt) {
                    // Unsigned byte capped at 100, so 0xFF reports 100.
                    battery = Math.min(scanRecord[currentIndex + 8] &
                            0xff, 100);
                }
            }

            // Advance
            currentIndex += dataLength;
        }

        // A beacon match always sets tx, so a non-null result always carries telemetry. Its beacon
        // half is null when only battery or temperature were found.
        if (beacon == null && tx == null && battery == null && temperature == null) {
            return null;

        }

        BeaconTelemetry telemetry = new BeaconTelemetry();
        telemetry.transmissionPower = tx;
        telemetry.batteryLevel = battery;
        telemetry.temperature = temperature;
        return Pair.create(beacon, telemetry);
    }

    /**
     * Rebuilds the UUID big-endian: the first eight bytes form the most significant half and the
     * last eight the least, mirroring how the constructor wrote it.
     */
    private static UUID bytesToUUID(byte[] uuidBytes) {
        long mostSignificantBits = 0;
        long leastSignificantBits = 0;
        for (int i = 0; i < 8; i++) {
            mostSignificantBits = (mostSignificantBits << 8) + (uuidBytes[i] & 255);
        }
        for (int i = 8; i < 16; i++) {
            leastSignificantBits = (leastSignificantBits << 8) + (uuidBytes[i] & 255);
        }
        return new UUID(mostSignificantBits, leastSignificantBits);
    }

    /**
     * Combines unsigned bytes big-endian: {0x01, 0x02} gives 258, so two-byte major and minor
     * values range from 0 to 65535.
     */
    private static int bytesToInt(byte[] bytes) {
        int i = 0;
        for (int k = 0; k < bytes.length; k++) {
            i |= (bytes[k] & 0xff) << ((bytes.length - k - 1) * 8);
        }
        return i;
    }
}
