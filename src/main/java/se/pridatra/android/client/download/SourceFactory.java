/*
 * Gives the map loaders a new server connection provider for each map name they ask for. There is
 * no default provider, so asking for one throws.
 */
package se.pridatra.android.client.download;

import com.app.download.protocol.ConnectionProvider;
import com.app.download.protocol.ConnectionSource;

final class SourceFactory
        implements ConnectionSource
{
    final MapDownloadHelper helper;

    SourceFactory( MapDownloadHelper helper )
    {
        this.helper = helper;
    }

    @Override
    public final ConnectionProvider getProvider( String name )
    {
        return new MapServerSource( helper, name );
    }

    @Override
    public final ConnectionProvider getDefaultProvider()
    {
        throw new NoSuchMethodError( "ServerFacade: partitions" );
    }
}
