package com.app.encoding;

import java.io.OutputStream;

/**
 * Output stream that discards every byte written.
 */
final class NullOutputStream extends OutputStream {

    @Override
    public final void write(int b) {
        /* Discard all written bytes */
    }
}
