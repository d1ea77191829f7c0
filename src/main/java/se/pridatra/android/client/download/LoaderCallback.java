/*
 * Receives the map loader's callbacks and drives the shared MapDownloadHelper from them. Progress
 * is written into the current partition. Finished, cancelled or failed partitions are marked, and
 * the helper then advances to the next one. Local partition lists are turned into map lists for
 * the listener. All state lives in the helper's package fields, above all partitions and
 * currentIndex, so each per-partition callback assumes currentIndex points at an existing
 * partition. proceedWithDownload gates each transfer on storage. onStarted either starts the
 * partition queue or, when nothing is queued during an update, commits the new version's
 * directories.
 */
package se.pridatra.android.client.download;

import com.app.download.DownloadListener;
import com.app.download.Partition;
import com.app.download.PartitionEntry;
import com.app.download.protocol.ProtocolException;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Trip;

final class LoaderCallback
        implements DownloadListener
{
    /**
     * Owner of all download state; every callback reads and writes this helper rather than fields
     * of its own.
     */
    final MapDownloadHelper helper;

    LoaderCallback( MapDownloadHelper helper )
    {
        this.helper = helper;
    }

    @Override
    public final void onProgress( long position, long max )
    {
        MapPartition mappart = helper.partitions.get( helper.currentIndex );
        // The loader reports the position within this transfer, so the resume offset set in
        // proceedWithDownload is added: resuming at 1000 with position 200 stores offset 1200.
        mappart.setOffset( helper.resumeOffset + position );
        helper.currentPartBytes = position;
        long done = helper.completedBytes + helper.currentPartBytes;

        // remaining time estimate (unused)
        if ( done > 0 && helper.totalBytes > 0 && (done / (double) helper.totalBytes) > 0.01 )
        {
           double temp = (helper.totalBytes - done) / (done / (double) ( System.currentTimeMillis() - helper.startTime ));
           if ( temp < 0 )
           {
              temp = 0;
           }
        }

        if ( helper.listener != null )
        {
           // The listener gets the raw position and max of this transfer, not the resumed offset.
           helper.listener.onProgress( mappart.getMap(), position, max );
        }
    }

    @Override
    public final void onCancelled()
    {
        // A cancelled partition counts as failed, so once the queue is exhausted advance ends with
        // a retry or give-up error.
        helper.partitions.get( helper.currentIndex ).markFailed();
        helper.advance();
    }

    @Override
    public final void onFinished()
    {
        AppServices.logger.log( "download ok: " + helper.partitions.get( helper.currentIndex ).getMap().getId() );
        // Marking complete before advancing lets commit set the map done when the whole queue
        // finishes.
        helper.partitions.get( helper.currentIndex ).markComplete();
        helper.advance();
    }

    @Override
    public final void onException( int type, Exception e )
    {
        // Cleared first so that a message left from an earlier error is not reported with this
        // one.
        helper.errorMessage = null;
        if (type != 0)
        {
            AppServices.logger.log( "MapLoader error: " + type + ", " + (e != null ? e.getMessage() : "") );
        }

        int i = 0;
        // Types 0 to 3, 6 and any unknown type only report error 15. Type 5 marks every partition
        // failed and reports 11 instead. Type 4 fails just the current partition, moves on, and
        // still reports 15.
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            default:
                i = 1;
                break;

            case 3: // '\003'
            case 5: // '\005'
            case 6: // '\006'
                if (type == 3)
                {
                    i = 1;
                }
                else if (type == 5)
                {
                    helper.cancelPartitions();
                    helper.notifyError( 11, e );
                }
                else if (type == 6)
                {
                    // Type 6 drops both loaders and deletes the temp directory before reporting.
                    helper.closeLoaders();
                    helper.deleteDirectory( helper.baseDir + HybridSettings.getTempDirectory() );
                    i = 1;
                }
                break;

            case 4: // '\004'
                helper.partitions.get( helper.currentIndex ).markFailed();
                helper.errorMessage = (e != null ? e.getMessage() : null);
                helper.advance();
                i = 1;
                break;
        }

        if (i != 0)
        {
            helper.errorMessage = (e != null ? e.getMessage() : null);
            helper.notifyError( 15, e );
        }
    }

    @Override
    public final void onHttpError( int type, ProtocolException ex )
    {
        helper.errorMessage = null;
        if (type != 0)
        {
            AppServices.logger.log( "MapLoader servererror: " + type + ", " + (ex != null ? ex.getMessage() : "") );
        }

        boolean report = true;
        // Unlike onException, here only type 4 suppresses error 15: the current partition is
        // failed and the queue moves on, while every other type is reported.
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            default:
            case 3: // '\003'
            case 5: // '\005'
            case 6: // '\006'
                break;

            case 4: // '\004'
                helper.partitions.get( helper.currentIndex ).markFailed();
                helper.errorMessage = (ex != null ? ex.getMessage() : null);
                report = false;
                helper.advance();
                break;
        }

        if ( report )
        {
           helper.errorMessage = (ex != null ? ex.getMessage() : null);
           helper.notifyError( 15, ex );
        }
    }

    @Override
    public final void onDeleted( Partition partition )
    {
        AppServices.logger.log( "Deleted map partition: " + partition.getId() );
        // With a known map list, the deleted map is matched by name, reset to pending and the list
        // is re-sent. Without one, the helper reloads partitions from onboard storage instead.
        if (helper.maps != null)
        {
            for (int i = 0; i < helper.maps.length; i++)
            {
                if ( partition.getId().equals( helper.maps[i].getName() ) )
                {
                    helper.maps[i].setPending();
                    break;
                }
            }
            helper.notifyMaps(helper.maps);
        }
        else
        {
            helper.startLoading();
        }
    }

    @Override
    public final void onPartitionsLoaded( PartitionEntry entries[] )
    {
        Trip array[] = null;

        // When the server list is known, local entries just mark the matching maps installed.
        // Otherwise maps are built from the local entries and delivered, but not stored in the
        // helper, whose map list stays the server's.
        if (helper.targetVersion != null && helper.maps != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                PartitionEntry entry = entries[i];
                for (int j = 0; j < helper.maps.length; j++)
                {
                    if (entry.getPartition().getId().equals( helper.maps[j].getName() ) )
                    {
                        // Installed maps are marked done and labelled with the installed version,
                        // which may differ from the target version.
                        helper.maps[j].setDone();
                        helper.maps[j].setDescription( helper.installedVersion );
                        break;
                    }
                }
            }

            if ( helper.installedVersion != null )
            {
                helper.installedVersion.equals( helper.targetVersion );
            }
            array = helper.maps;
        }
        else if (entries != null && entries.length > 0)
        {
            array = new Trip[entries.length];
            for (int i = 0; i < entries.length; i++)
            {
                PartitionEntry entry = entries[i];
                // Name and id both come from the partition id, and the partition version becomes
                // the description.
                Trip map = new Trip( entry.getPartition().getId(), entry.getPartition().getId(), entry.getPartition().getVersion() );
                map.setDone();

                for (int j = 0; j < entry.getInfo().getCount(); j++)
                {
                    // Each leg gets the size the partition info reports for that name, and
                    // updateMapSizes later sums these.
                    map.addLeg( entry.getInfo().getNameAt(j), entry.getInfo().getSizeOf(entry.getInfo().getNameAt(j)) );
                }
                array[i] = map;
            }
        }

        // Both passes run so that installed maps and pending maps each get their sizes
        // recalculated against the current map list.
        helper.updateMapSizes( false );
        helper.updateMapSizes( true );

        // Notification happens whenever a map list is available, server-list or locally built.
        if (array != null)
        {
            helper.notifyMaps( array );
        }
    }

    @Override
    public final boolean proceedWithDownload( int current, long expected )
    {
        AppServices.logger.log( "proceedWithDownload: " + current + ", " + expected );

        boolean result = false;
        // Error 13 means storage is not writable, and error 12 means known free space is below the
        // expected bytes. Both set failed, which makes advance give up instead of asking for a
        // retry.
        if ( !MapDownloadHelper.isOnboardAvailable() )
        {
            helper.notifyError( 13, null );
            helper.failed = true;
        }
        else
        {
            helper.updateFreeSpace();

            // A free space of -1 means unknown, so the size check is skipped and the download goes
            // ahead.
            if ( helper.freeSpace != -1 && helper.freeSpace < expected )
            {
               helper.notifyError( 12, null );
               helper.failed = true;
            }
            else
            {
                MapPartition mappart = helper.partitions.get( helper.currentIndex );
                helper.resumeOffset = mappart.getOffset();
                // The expected size is the whole partition: offset 1000 plus 500 expected bytes
                // gives 1500.
                mappart.setExpectedSize( helper.resumeOffset + expected );
                result = true;
            }
        }
        return result;
    }

    @Override
    public final void onStarted()
    {
        // A queued partition list starts the download with counters, retries and errors reset.
        if ( helper.partitions.size() > 0 )
        {
            helper.beginDownload();
        }
        else
        {
            helper.closeLoaders();
            // With nothing queued during an update, the version switch is committed here. The
            // cache directory is replaced by the renamed temp directory, and the map list is
            // re-sent.
            if ( helper.updating )
            {
               helper.updating = false;
               helper.installedVersion = helper.targetVersion;
               helper.deleteDirectory( helper.baseDir + HybridSettings.getCacheDirectory() );
               helper.renameDirectory( helper.baseDir + HybridSettings.getTempDirectory(), HybridSettings.getDirectoryName() );
               helper.notifyMaps( helper.maps );
            }
        }
    }
}
