/*
 * Stream helpers: a shared output sink that discards every byte, and a loop that keeps reading
 * until a requested byte count is filled or the input ends.
 */
package com.app.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {

    public static final OutputStream NULL_OUTPUT = new NullOutputStream();

    // Reads up to count bytes; returns -1 if nothing could be read.
    public static int readFully(final InputStream inputStream,
            byte[] bufferOut, int count) throws IOException {
        int bufferCount = 0;
        while (bufferCount < count) {
            // A single read may return fewer bytes than asked, so the loop continues. For example,
            // count 10 met by reads of 4 and 6 returns 10.
            int read = inputStream.read(bufferOut,
                    bufferCount == -1 ? 0 : bufferCount, count - bufferCount);
            if (read == -1) {
                break;
            }
            bufferCount += read;
        }

        if (bufferCount <= 0) {
            bufferCount = -1;
        }
        return bufferCount;
    }
}
