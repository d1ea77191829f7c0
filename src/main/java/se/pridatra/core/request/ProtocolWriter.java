package se.pridatra.core.request;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.val;

/**
 * A data stream writer specific for the protocol.
 */
public final class ProtocolWriter extends DataOutputStream {
    private OutputStream output;

    public ProtocolWriter() {
        this(new ByteArrayOutputStream());
    }

    private ProtocolWriter(OutputStream out) {
        super(out);
        output = out;
    }

    /**
     * Writes a string with a one byte length, cut to at most 127 bytes.
     * 
     * @param text
     *            the text to write
     */
    public final void writeString(String text) throws IOException {
        if (text == null) {
            // 0xFF is the null marker that readString maps back to null.
            write(0xFF);
        } else {
            val buf = text.getBytes("UTF-8");
            val len = buf.length;
            // Longer text is cut to 127 bytes, which can split a multi-byte UTF-8 character at the
            // end.
            if (len > 0x7F) {
                write(0x7F);
                write(buf, 0, 0x7F);
            } else {
                write(len);
                write(buf);
            }
        }
    }

    /**
     * write a string with a short length
     * 
     * @param text
     *            the text to write
     */
    public final void writeShortString(String text) throws IOException {
        if (text == null) {
            writeShort(-1);
        } else {
            val buf = text.getBytes("UTF-8");
            // No check on length; more than 65535 bytes would wrap, and 32768 to 65535 read back
            // as negative in readShortString.
            writeShort(buf.length);
            write(buf);
        }
    }

    /**
     * @param strings
     *            the strings to write
     */
    public final void writeStringArray(String[] strings) throws IOException {
        val size = strings.length;
        // A count over 32767 reads back negative in readStringArray.
        writeShort(size);
        for (int i = 0; i < size; i++) {
            writeString(strings[i]);
        }
    }

    /**
     * @return a byte array with buffered output or null if no buffered is used
     */
    public final byte[] toByteArray() {
        // Only the public constructor is shown, and it always uses a ByteArrayOutputStream.
        val buffered = output instanceof ByteArrayOutputStream ? (ByteArrayOutputStream) output
                : null;
        return buffered != null ? buffered.toByteArray() : null;
    }
}
