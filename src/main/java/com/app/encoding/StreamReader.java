package com.app.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader that maps bytes to characters through the platform default charset.
 */
public final class StreamReader extends Reader {

    private final InputStream stream;

    public StreamReader(InputStream inputStream) {
        this.stream = inputStream;
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    @Override
    public final int read() throws IOException {
        return stream.read();
    }

    @Override
    public final int read(char[] cbuf) throws IOException {
        return read(cbuf, 0, cbuf.length);
    }

    @Override
    public final int read(char[] cbuf, int off, int len)
            throws IOException {
        byte[] temp = new byte[len];
        int read = stream.read(temp, 0, len);
        char[] chars = new String(temp).toCharArray();
        // Copies len chars regardless of how many were read or decoded; a multi-byte character or
        // short read changes the count.
        System.arraycopy(chars, 0, cbuf, off, len);
        return read;
    }
}
