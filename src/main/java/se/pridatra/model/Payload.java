/*
 * Carries a byte array with a flag and a timestamp in seconds, built either locally or by reading
 * a stream.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;

public final class Payload {

    public byte kind;

    public int timestamp;

    public boolean flagged;

    public byte[] bytes;

    public Payload(byte[] bytes, boolean flagged) {

        // Seconds since the epoch, cast to int.
        timestamp = (int) (System.currentTimeMillis() / 1000);
        this.bytes = bytes;
        this.flagged = flagged;

    }

    public Payload(CountingDataInputStream in) throws IOException {

        timestamp = in.readInt();
        flagged = in.readBoolean();

        // A short length comes before the bytes.
        int size = in.readShort();
        bytes = new byte[size];

        in.readFully(bytes);

    }

}
