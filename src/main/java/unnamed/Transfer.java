/*
 * Base for a transfer over a ConnectionProvider. openStream gets a connection and execute runs the
 * subclass's transfer on it. Callers open, execute and close the connection themselves, as
 * FileDownloader and StringTransfer do.
 */
package unnamed;

import com.app.download.protocol.Connection;
import com.app.download.protocol.ConnectionProvider;
import java.io.IOException;

public abstract class Transfer {
    private final ConnectionProvider source;

    public Transfer(ConnectionProvider source) {
        this.source = source;
    }

    public final Connection openStream() throws IOException {
        return source.openConnection();
    }

    protected abstract void transfer(Connection connection) throws IOException, InterruptedException;

    public final void execute(Connection connection) throws IOException, InterruptedException {
        transfer(connection);
    }
}
