/*
 * Decodes protocol values from an InputStream (primitives, length-prefixed strings, string arrays,
 * compact and variable-size ints, byte blocks) and adds the bytes each read consumes to a counter
 * shared by every instance. Each reader delegates to a wrapped DataInputStream and then calls
 * countReceived, which adds only when the instance was built with counting on. Most readers
 * rethrow any failure unchecked through Lombok.sneakyThrow, so an IOException still reaches the
 * caller but the method need not declare it. formatReceivedBytes renders the shared total, and
 * close logs it.
 */
package se.pridatra.core.request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import lombok.Lombok;
import lombok.val;
import se.pridatra.palette.api.AppServices;

public final class CountingDataInputStream extends InputStream {
    /**
     * Static, so it holds the sum over all counting instances in the process, not the total for
     * one stream.
     */
    private static int receivedBytes = 0;

    private DataInputStream input;

    /**
     * Scratch space reused by the string readers; it is replaced by a larger array when a length
     * exceeds it and never shrinks, so later strings reuse the larger one.
     */
    private byte[] buffer = new byte[100];
    private boolean countBytes = true;

    /**
     * @param countBytes
     *            decide if the transferred bytes should be counted or not
     */
    public CountingDataInputStream(InputStream in, boolean countBytes) {
        // An existing DataInputStream is used as is rather than wrapped a second time.
        if (in instanceof DataInputStream) {
            input = (DataInputStream) in;
        } else {
            input = new DataInputStream(in);
        }
        this.countBytes = countBytes;
    }

    public CountingDataInputStream(byte[] data, boolean countBytes) {
        this(new ByteArrayInputStream(data), false);
    }

    /**
     * Rounds to the nearest kilobyte: 1536 gives (1536+512)/1024 = 2 kB, while 1023 stays "1023
     * bytes".
     */
    public static String formatReceivedBytes() {
        if (receivedBytes < 1024) {
            return receivedBytes + " bytes";
        } else {
            return ((receivedBytes + 512) / 1024) + " kB";
        }
    }

    @Override
    public final void close() throws IOException {
        super.close();
        input.close();
        if (AppServices.logger != null) {
            AppServices.logger.log(
                    "DataInputStreamReader.close: receivedBytes=" + receivedBytes);
        }
    }

    /**
     * Every reader goes through here after the underlying read succeeds, so a read that throws
     * adds nothing to the total.
     */
    private void countReceived(int len) {
        if (countBytes) {
            receivedBytes += len;
        }
    }

    /**
     * The underlying value is returned unchanged, including -1 at end of stream.
     */
    @Override
    public final int read() {
        try {
            val c = input.read();
            countReceived(1);
            return c;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    @Override
    public final int read(byte[] b, int off, int len) {
        try {
            val i = input.read(b, off, len);
            countReceived(i);
            return i;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    @Override
    public final int read(byte[] b) throws IOException {
        val i = input.read(b);
        countReceived(i);
        return i;
    }

    public final boolean readBoolean() {
        try {
            val b = input.readBoolean();
            countReceived(1);
            return b;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    public final byte readByte() {
        try {
            val b = input.readByte();
            countReceived(1);
            return b;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    public final float readFloat() throws IOException {
        val f = input.readFloat();
        countReceived(4);
        return f;
    }

    private void readFullyCounted(byte[] b, int off, int len) {
        try {
            input.readFully(b, 0, len);
            countReceived(len);
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    public final void readFully(byte[] b) throws IOException {
        input.readFully(b);
        countReceived(b.length);
    }

    public final int readInt() {
        try {
            val i = input.readInt();
            countReceived(4);
            return i;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    public final long readLong() {
        try {
            val l = input.readLong();
            countReceived(8);
            return l;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    public final short readShort() {
        try {
            val s = input.readShort();
            countReceived(2);
            return s;
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    public final String readUTF() throws IOException {
        val utf = input.readUTF();
        countReceived(utf.getBytes("UTF-8").length);
        return utf;
    }

    @Override
    public final long skip(long n) throws IOException {
        val s = input.skip(n);
        countReceived((int) s);
        return s;
    }

    /**
     * Reads a string with a one byte length; a length of 255 means null.
     */
    public final String readString() {
        try {
            val size = read();

            // A missing length byte is reported as end of stream rather than being treated as a
            // length.
            if (size == -1) {
                throw new EOFException();
            }
            // The length byte is read unsigned (0..255), so 255 is kept as the null marker and
            // real strings hold at most 254 bytes.
            if (size == 255) {
                return null;
            }
            // Grows the shared scratch buffer only when needed; the String is built from just the
            // first size bytes, so leftover bytes from earlier strings are ignored.
            if (size > buffer.length) {
                buffer = new byte[size];
            }
            readFullyCounted(buffer, 0, size);
            return new String(buffer, 0, size, "UTF-8");
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * Reads a string with a short length; a length of -1 means null.
     */
    public final String readShortString() {
        try {
            // Two-byte signed length, with -1 as the null marker.
            val size = readShort();
            if (size == -1) {
                return null;
            }
            if (size > buffer.length) {
                buffer = new byte[size];
            }
            readFullyCounted(buffer, 0, size);
            return new String(buffer, 0, size, "UTF-8");
        } catch (Throwable t) {
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * Reads a string with an unsigned short length; a length of 0xFFFF means
     * null.
     */
    public final String readLongString() throws IOException {
        // Read unsigned, so lengths reach 65534 and 0xFFFF marks null; the two length bytes are
        // counted here because the wrapped stream is called directly.
        int size = input.readUnsignedShort();
        countReceived(2);
        if (size == 0xFFFF) {
            return null;
        }
        if (size > buffer.length) {
            buffer = new byte[size];
        }
        readFullyCounted(buffer, 0, size);

        return new String(buffer, 0, size, "UTF-8");
    }

    /**
     * Reads a short count followed by that many strings.
     */
    public final String[] readStringArray() {
        // Each element uses the one-byte-length format of readString, so any element may be null.
        val size = readShort();
        val result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = readString();
        }
        return result;
    }

    /**
     * Reads a short, or an int if the short is -1.
     */
    public final int readCompactInt() {
        // The short -1 is an escape: bytes FF FF 00 01 00 00 yield 65536, while 00 2A yields 42
        // without reading further.
        int v = readShort();
        if (v == -1) {
            v = readInt();
        }
        return v;
    }

    /**
     * Reads a variable size int (1 or 2 bytes).
     */
    public final int readVarInt() {
        val c = readByte();
        // A set low bit selects the two-byte form: first byte 0x03 gives (0x02 << 7) = 256, ORed
        // with a next byte 0x10 gives 272; a clear low bit gives the byte shifted right, so 0x0A
        // yields 5.
        if ((c & 1) == 1) {
            return ((c & ~1) << 7) | read();
        } else {
            return c >> 1;
        }
    }

    /**
     * Reads an int length followed by that many bytes; null if the length is
     * not positive.
     */
    public final byte[] readByteArray() {
        // A zero or negative length returns null without reading any payload.
        int len = readInt();
        if (len <= 0) {
            return null;
        }
        // Buffers are capped at 1024 bytes so memory grows with the bytes actually received, not
        // with the declared length.
        val out = new ByteArrayOutputStream(Math.min(1024, len));
        val chunk = new byte[Math.min(1024, len)];
        int r = 0;
        // Loops until len bytes have arrived, since one read may return fewer; len 3000 is read as
        // 1024, 1024, then 952 at most, and a negative result means the stream ended early.
        while (r < len) {
            final int read = read(chunk, 0, Math.min(chunk.length, len - r));
            if (read < 0) {
                throw Lombok.sneakyThrow(new EOFException());
            }
            out.write(chunk, 0, read);
            r += read;
        }
        return out.toByteArray();
    }
}
