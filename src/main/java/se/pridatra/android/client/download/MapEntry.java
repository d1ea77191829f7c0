/*
 * Carries a map's name and description as a partition id and version, copied when built, so a
 * loader can delete that map's partition by identity.
 */
package se.pridatra.android.client.download;

import com.app.download.Partition;
import se.pridatra.model.Trip;

final class MapEntry
        implements Partition
{
    final MapDownloadHelper helper;
    private String name;
    private String version;

    public MapEntry( MapDownloadHelper helper, Trip map )
    {
        this.helper = helper;
        name = map.getName();
        version = map.getDescription();
    }

    @Override
    public final String getId()
    {
        return name;
    }

    @Override
    public final String getVersion()
    {
        return version;
    }
}
