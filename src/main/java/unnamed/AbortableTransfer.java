/*
 * Reads a connection in 1024-byte chunks and passes each chunk to a subclass's writeChunk until
 * the stream ends or a shared abort flag is set. Transfer.execute calls transfer, so subclasses
 * only decide where the bytes go.
 */
package unnamed;

import com.app.errors.NullArgumentException;
import com.app.download.protocol.Connection;
import com.app.download.protocol.ConnectionProvider;
import java.io.IOException;

public abstract class AbortableTransfer extends Transfer {
    private final AbortFlag abortFlag;

    public AbortableTransfer(ConnectionProvider provider, AbortFlag abortFlag) {
        super(provider);
        if (abortFlag == null) {
            throw new NullArgumentException("abortFlag");
        }
        this.abortFlag = abortFlag;
    }

    @Override
    protected final void transfer(Connection connection) throws IOException, InterruptedException {
        byte[] buffer = new byte[1024];
        // The flag is checked before each read, so a cancel takes effect between chunks, not
        // during a blocking read. Stopping this way ends in InterruptedException rather than a
        // normal return.
        while (!abortFlag.isCancelled()) {
            int count = connection.read(buffer);
            if (count == -1) {
                return;
            }
            writeChunk(buffer, count);
        }
        throw new InterruptedException("operation canceled");
    }

    protected abstract void writeChunk(byte[] buf, int length) throws IOException;
}
