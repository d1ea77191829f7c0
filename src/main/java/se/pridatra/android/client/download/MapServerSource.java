/*
 * Supplies a loader connection for one named map. Each call opens a new HttpStream for that name,
 * starting at position 0.
 */
package se.pridatra.android.client.download;

import java.io.IOException;

import com.app.download.protocol.ConnectionProvider;
import se.pridatra.android.client.download.HttpStream;

final class MapServerSource
        implements ConnectionProvider
{
    final MapDownloadHelper helper;
    String mapName;

    public MapServerSource( MapDownloadHelper helper, String mapName )
    {
        this.helper = helper;
        this.mapName = mapName;
    }

    @Override
    public final HttpStream openConnection() throws IOException
    {
        HttpStream stream = new HttpStream();
        stream.open( mapName, 0 );
        return stream;
    }
}
