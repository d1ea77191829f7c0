/*
 * Reader that decodes a byte stream with the platform default charset through an
 * InputStreamReader. Every read goes to that decoder, while close closes the underlying stream
 * directly.
 */
package com.app.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StreamReader extends Reader {

    private final InputStream stream;
    private final Reader decoder;

    /**
     * The InputStreamReader may read bytes ahead into its own buffer, so after wrapping, the byte
     * stream is read only through this reader.
     */
    public StreamReader(InputStream inputStream) {
        this.stream = inputStream;
        this.decoder = new InputStreamReader(inputStream);
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }

    @Override
    public final int read() throws IOException {
        return decoder.read();
    }

    @Override
    public final int read(char[] cbuf) throws IOException {
        return read(cbuf, 0, cbuf.length);
    }

    @Override
    public final int read(char[] cbuf, int off, int len)
            throws IOException {
        // Decodes through the default-charset reader so multi-byte characters and short reads
        // yield the correct character count.
        return decoder.read(cbuf, off, len);
    }
}
