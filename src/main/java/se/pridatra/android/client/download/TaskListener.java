/*
 * Fetches the server's map list and hands it to the helper. The list request is created lazily and
 * forgotten after any response. A successful result replaces the helper's maps, target version and
 * selection. Onboard partitions are then loaded so that installed maps can be matched.
 */
package se.pridatra.android.client.download;

import java.util.Vector;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.model.Trip;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

final class TaskListener
        implements ResponseListener
{
    final MapDownloadHelper helper;
    ServerRequest task;

    TaskListener( MapDownloadHelper helper )
    {
        this.helper = helper;
    }

    // creates the map list request on first use
    ServerRequest getTask()
    {
        if ( task == null )
        {
           task = ServerRequest.createListRequest( this );
        }
        return task;
    }

    @Override
    public final void onResultReceived( ServerRequest request, int status, Object data )
    {
        task = null;
        // Only status 47 is handled as a map list. Any other status leaves the helper unchanged
        // and keeps its pendingTask.
        if ( status == 47 )
        {
            Trip[] maps = (Trip[]) data;
            helper.pendingTask = null;

            if (maps != null && maps.length > 0)
            {
                Vector<Trip> vector = null;

                // sort the maps before going any further
                Utils.sortItems(maps, 0);

                // The target version is taken from the first map after sorting.
                String version = maps[0].getDescription();
                String[] saved = HybridSettings.getPaths();

                if (saved != null && saved.length > 0)
                {
                    // retrieve the saved setting, if there is one
                    vector = new Vector<Trip>();

                    int l, i, k = maps.length;
                    // Saved names are matched in their saved order, and names no longer on the
                    // server are skipped.
                    for (i = 0; i < saved.length; i++)
                    {
                        String name = saved[i];
                        for (l = 0; l < k; l++)
                        {
                            Trip item = maps[l];
                            if (name.equals(item.getName()))
                            {
                                vector.addElement(item);
                                break;
                            }
                        }
                    }

                    // clear saved setting (not needed anymore)
                    HybridSettings.setPaths( (String[]) null );
                }

                helper.maps = maps;
                helper.targetVersion = version;
                helper.selectedMaps = vector;
                // Loading runs last, so onPartitionsLoaded already sees the new maps and target
                // version.
                helper.startLoading();
            }
        }
    }

    @Override
    public final void onRequestError( ServerRequest request, int status, byte severity, Object data )
    {
        task = null;
        // Errors clear both references, so the next getTask builds a new request.
        helper.pendingTask = null;
        if (helper.listener != null)
        {
            helper.listener.onTaskEvent(request, status, severity, data);
        }
    }
}
