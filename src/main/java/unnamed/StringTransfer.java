/*
 * Fetches a whole response body into memory and decodes it as UTF-8. readString opens a
 * connection, runs the shared chunk loop into a ByteArrayOutputStream and closes the connection
 * even on failure. No reference to its abort flag is kept, so only the end of the stream ends the
 * loop.
 */
package unnamed;

import com.app.download.protocol.Connection;
import com.app.download.protocol.ConnectionProvider;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class StringTransfer extends AbortableTransfer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public StringTransfer(ConnectionProvider provider) {
        super(provider, new AbortFlag());
    }

    @Override
    protected final void writeChunk(byte[] bytes, int length) {
        buffer.write(bytes, 0, length);
    }

    public final String readString() throws IOException, InterruptedException {
        Connection connection = openStream();
        try {
            execute(connection);
        } finally {
            connection.close();
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }
}
