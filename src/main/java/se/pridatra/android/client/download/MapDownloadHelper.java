package se.pridatra.android.client.download;

import com.app.download.MapLoader;
import com.app.download.PartitionEntry;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import se.pridatra.android.client.platform.FileStorage;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Trip;
import se.pridatra.core.request.ServerRequest;

/** This class controls map downloads by using the MapLoader class. */
public final class MapDownloadHelper
{
    // map data/download
    DownloadListener listener;
    TaskListener pendingTask;
    Trip[] maps;
    Vector<Trip> selectedMaps;
    String installedVersion, targetVersion;
    private boolean downloading;
    boolean updating = false;

    // partition download status
    Vector<MapPartition> partitions;
    int currentIndex;
    long currentPartBytes;
    long completedBytes, totalBytes;
    long resumeOffset;
    long startTime;
    long freeSpace;
    boolean failed;
    String errorMessage;

    // connection/data download info
    private MapLoader onboardLoader;
    private MapLoader serverLoader;
    private boolean stopped;
    String baseDir;
    private int retryCount;

    static void renameDirectory( String oldName, String newName )
    {
        AppServices.logger.log( "renameDirectory:" + oldName + ", " + newName );
        ((FileStorage)AppServices.storage).renamePath(oldName, newName);
    }

    static void deleteDirectory( String name )
    {
        AppServices.logger.log( "Deleting onboard maps directory: " + name );
        ((FileStorage)AppServices.storage).deleteDirectory(name);
    }

    public MapDownloadHelper()
    {
        String dir = HybridSettings.getStoragePath();
        if (dir != null)
        {
            // Appends a trailing slash so later concatenations like baseDir + temp directory form
            // a valid path; an empty path becomes "/".
            baseDir = ((dir.length() <= 0) || (dir.charAt(dir.length() - 1) != '/') ? dir + "/" : dir);

            String saved = HybridSettings.getRoot();
            // The root setting is rewritten only when storage is writable and the saved root
            // differs, ignoring case.
            if (isOnboardAvailable() && (saved == null || !saved.equalsIgnoreCase(dir)))
            {
                HybridSettings.setRoot(dir);
            }
        }
    }

    /** Stops any active work and releases the map loaders */
    public final void stop()
    {
        // Pausing runs first, while the loaders still exist, because it needs the active loader to
        // find and delete the partial map.
        pauseDownload();
        listener = null;
        closeLoaders();
    }

    /** Set event listener */
    public final void setListener( DownloadListener newListener )
    {
        listener = newListener;
    }

    /** Returns a ServerRequest object for retrieving the server's maps */
    public final ServerRequest getTask()
    {
        if (pendingTask == null)
        {
            pendingTask = new TaskListener(this);
        }
        return pendingTask.getTask();
    }

    /** Returns all maps that exist on the client and/or server */
    public final Trip[] getMaps()
    {
        return maps;
    }

    /** Returns true if any maps are known */
    public final boolean hasMaps()
    {
        return (maps != null && maps.length > 0);
    }

    /** Returns true if onboard maps are in the process of being downloaded */
    public final boolean getDownloading()
    {
        return downloading;
    }

    /** Start downloading the selected set of maps */
    public final void startDownload( Vector<Trip> vector )
    {
        if (vector == null) { return; }

        // j is the selected count; partitions keep the same order as the vector, so index i in
        // both refers to the same map.
        int i, j = vector.size();
        partitions = new Vector<MapPartition>();

        // create download list
        totalBytes = 0;
        for (i = 0; i < j; i++)
        {
            partitions.add(new MapPartition(vector.get(i)));
            // totalBytes sums each map's progress value and is the denominator for the progress
            // estimate in LoaderCallback.
            totalBytes += vector.get(i).getProgress();
        }

        // The hybrid map is shut down before loaders touch the map directories.
        HybridMap.getInstance().shutdownAsync();
        createLoaders(false);

        // installedVersion is null when the onboard version could not be read; every partition is
        // then marked failed and nothing downloads.
        if (installedVersion != null)
        {
            // remember the selected partitions
            String[] saved = new String[j];
            for (i = 0; i < j; i++)
            {
                saved[i] = partitions.get(i).getId();
            }
            // Selected ids are persisted so TaskListener can restore the selection after a
            // restart.
            HybridSettings.setPaths(saved);

            // An empty installed version takes the else branch. On a fresh install or an update
            // the target version is removed first, and downloading starts from onStarted.
            if (!installedVersion.equals("") && !updating)
            {
                beginDownload();
            }
            else
            {
                (updating ? serverLoader : onboardLoader).resetToVersion(targetVersion);
            }
        }
        else
        {
            cancelPartitions();
        }
    }

    // fire the "begin downloading" event
    final void beginDownload()
    {
        downloading = true;
        if (listener != null)
        {
            listener.onDownloadStart();
        }

        // Counters are reset on every begin, so a retry re-walks all partitions; completed ones
        // are skipped in downloadPartition.
        currentIndex = 0;
        completedBytes = 0;
        retryCount = 0;
        errorMessage = null;
        failed = false;
        startTime = System.currentTimeMillis();

        // With no partitions, downloading stays true and no finish event fires from here.
        if (partitions.size() > 0)
        {
            downloadPartition(partitions.get(currentIndex));
        }
    }

    /** Stops the current download and deletes the map in progress */
    public final void pauseDownload()
    {
        MapLoader loader = getActiveLoader();
        if (loader != null && loader.cancelCurrentDownload() != null)
        {
            if (partitions != null && currentIndex < partitions.size())
            {
                // Deletes the partition that was in progress.
                deleteMap(partitions.get(currentIndex).getMap());
            }
            // During an update the loaders stay open; finish then clears the updating flag.
            if (!updating)
            {
                closeLoaders();
            }
            finish();
        }
    }

    // start loading updated map info from onboard storage
    public final void startLoading()
    {
        createLoaders(false);
        onboardLoader.start();
    }

    /** Deletes an onboard map */
    public final void deleteMap( Trip map )
    {
        createLoaders(false);
        MapLoader loader = getActiveLoader();
        if (loader != null)
        {
            loader.deletePartition(new MapEntry(this, map));
        }
    }

    /** Returns true if the map set can be updated */
    public final boolean needsUpdate()
    {
        int length = (maps != null ? maps.length : 0);
        // An empty installed version means no usable onboard set. The storage name is cleared and
        // no update is reported.
        if (installedVersion != null && installedVersion.equals(""))
        {
            HybridSettings.clearStorageName();
            return false;
        }
        // An update is needed only when a server version is known, maps exist and the version
        // differs from the installed one (null installed counts as different).
        return (targetVersion != null && length > 0 && !targetVersion.equals(installedVersion));
    }

    /** Start the map update process */
    public final void updateMaps()
    {
        if (!needsUpdate() || maps == null)
        {
            return;
        }

        updating = true;
        Vector<Trip> vector = new Vector<Trip>();
        for (int i = 0; i < maps.length; i++)
        {
        	// Only installed maps are re-downloaded; each is switched to active, given the target
        	// version and has its limit reset.
        	if (maps[i].isDone())
        	{
        		Trip map = maps[i];
	        	map.setActive();
	        	map.setDescription(targetVersion);
	        	map.resetLimit(-1);
        		vector.add(map);
        	}
        }
        // This runs before startDownload, so getProgress in startDownload reflects the sizes just
        // computed.
        updateMapSizes(true);
        startDownload(vector);
    }

    /** Mark all partitions as failed. */
    final void cancelPartitions()
    {
        if (partitions != null)
        {
            int i, j = partitions.size();
            for (i = 0; i < j; i++)
            {
                partitions.get(i).markFailed();
            }
        }
    }

    // download the specified partition (checks if already completed)
    private void downloadPartition( MapPartition partition )
    {
        // Already complete partitions are skipped by advancing directly, which recurses into the
        // next partition.
        if (partition.isComplete())
        {
            advance();
        }
        else
        {
            partition.markStarted();
            try
            {
                // Synchronized with the stopped check so no download is queued once the helper is
                // stopped.
                synchronized (this)
                {
                    if (!stopped)
                    {
                        if ((updating ? serverLoader : onboardLoader) != null)
                        {
                            (updating ? serverLoader : onboardLoader).download(new PartitionEntry(partition, partition));
                        }
                    }
                }
            }
            catch (IllegalStateException e)
            {
                AppServices.logger.log( "[HybridDownloadingFrame. download()] First exception " + e );
                // A rejected download counts as a failed partition and does not abort the
                // remaining list.
                partition.markFailed();
                advance();
            }
            catch (IllegalArgumentException e)
            {
                AppServices.logger.log( "[HybridDownloadingFrame. download()] Second exception " + e );
                partition.markFailed();
                advance();
            }
        }
    }

    // proceed to the next partition in the download list
    final void advance()
    {
        // Bytes of the finished or failed partition are folded into the running total before
        // moving on.
        completedBytes += currentPartBytes;
        currentPartBytes = 0;
        currentIndex++;

        int i;
        int j = partitions.size();

        if (currentIndex < j)
        {
            downloadPartition(partitions.get(currentIndex));
        }
        else
        {
            // count the partitions that failed
            int k = 0;
            for (i = 0; i < j; i++)
            {
                if (partitions.get(i).hasFailed())
                {
                    k++;
                }
            }

            if (k > 0)
            {
                finish();

                // don't retry after a storage failure or too many attempts
                if (failed || retryCount >= 60)
                {
                    notifyError(10, null);
                }
                else
                {
                    // ask for another attempt
                    notifyError(14, null);
                    retryCount++;
                }
                errorMessage = null;
            }
            else
            {
                // all partitions are done
                closeLoaders();
                // For a completed update, the old cache directory is replaced by renaming the temp
                // directory, and installedVersion becomes the target.
                if (updating)
                {
                    updating = false;
                    installedVersion = targetVersion;
                    deleteDirectory(baseDir + HybridSettings.getCacheDirectory());
                    renameDirectory(baseDir + HybridSettings.getTempDirectory(), HybridSettings.getDirectoryName());
                }

                // commit the new maps!
                finishDownload();
                finish();
            }
        }
    }

    // finish up the entire download bit
    private void finishDownload()
    {
        if (partitions != null)
        {
            AppServices.logger.log( "HybridMapDownloadHelper: finished" );

            int i;
            int j = partitions.size();
            int k = 0;
            for (i = 0; i < j; i++)
            {
                // k counts partitions that reached the complete state; the others revert to
                // pending.
                k += (partitions.get(i).commit() ? 1 : 0);
            }
            // Cleared so a second call does nothing and repeated notifications are not sent.
            partitions = null;

            // update the storage name if needed
            if (k > 0)
            {
                HybridSettings.refreshStorageName();
            }
            HybridSettings.setPaths( (String[]) null );
            HybridSettings.save();

            // clean up the temp dir
            if (baseDir != null)
            {
                deleteDirectory(baseDir + HybridSettings.getTempDirectory());
            }
            notifyMaps(maps);
        }
    }

    // methods that create/destroy map loader functionality
    private void createLoaders( boolean isNewVersion )
    {
        // Without a storage path no loaders exist, so callers such as startLoading will fail on
        // the null onboardLoader.
        if (baseDir == null)
        {
            AppServices.logger.logError( "Failed to initiate map loaders", null );
            return;
        }

        if (onboardLoader == null)
        {
            onboardLoader = new MapLoader(new SourceFactory(this), baseDir, HybridSettings.getCacheDirectory(), 1, new LoaderCallback(this));
            try
            {
                // A read failure leaves installedVersion null, which startDownload treats as
                // "cannot download".
                installedVersion = onboardLoader.readLocalVersion();
            }
            catch (IOException e)
            {
                installedVersion = null;
            }
            // Free space is read once, when the onboard loader is created.
            updateFreeSpace();
        }

        if (serverLoader == null)
        {
            serverLoader = new MapLoader(new SourceFactory(this), baseDir, HybridSettings.getTempDirectory(), 1, new LoaderCallback(this));
        }
    }

    final void closeLoaders()
    {
        if (onboardLoader != null)
        {
            onboardLoader.shutdown(true);
            onboardLoader = null;
        }

        if (serverLoader != null)
        {
            serverLoader.shutdown(true);
            serverLoader = null;
        }
    }

    private MapLoader getActiveLoader()
    {
        // Returns the server loader while updating, otherwise the onboard loader, or null if the
        // chosen one is not open.
        return (updating && serverLoader != null ? serverLoader : !updating && onboardLoader != null ? onboardLoader : null);
    }

    // update "freeSpace" from the storage, or from the onboard loader; -1 if unknown
    final void updateFreeSpace()
    {
        try
        {
            freeSpace = ((FileStorage)AppServices.storage).getSize();
            // A storage size of 0 falls back to the onboard loader's size; without a loader it
            // becomes -1 (unknown).
            if (freeSpace == 0 && onboardLoader != null)
            {
                freeSpace = onboardLoader.getAvailableSpace();
            }
            else if (freeSpace == 0)
            {
                freeSpace = -1;
            }
        }
        catch (Throwable t)
        {
            freeSpace = -1;
        }
    }

    /**
     * Checks if onboard storage is currently writable.
     *
     * @return True if the onboard storage media is available, otherwise false
     *         is returned.
     */
    public static boolean isOnboardAvailable()
    {
        boolean bln = false;
        try
        {
            // Any exception while querying storage is treated as not writable.
            bln = ((FileStorage)AppServices.storage).isWritable();
        }
        catch (Exception ex)
        {
        }
        return bln;
    }

    /**
     * Recalculates the sizes of the maps from their legs, so that legs shared
     * between installed maps are not counted twice.
     *
     * @param update true to size the maps pending download, false to size the
     *               installed maps
     * @return the number of maps whose size was set
     */
    public final int updateMapSizes(boolean update)
    {
        // Two distinct sentinel objects are compared by identity to tag each leg as unique or
        // shared.
        Object free_space = new Object();
        Object non_free_space = new Object();

        Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

        // collect all leg names of the installed maps
        int j = (maps != null ? maps.length : 0);
        for (int i = 0; i < j; i++)
        {
            Trip item = maps[i];
            if (item.isDone())
            {
                for (int k = 0, l = item.getLegCount(); k < l; k++)
                {
                    Object obj = hashtable.get(item.getLegName(k));
                    if (obj == null)
                    {
                        // name appears in a single map so far
                        hashtable.put(item.getLegName(k), free_space);
                    }
                    else if (!update && obj == free_space)
                    {
                        // name is shared with another map
                        hashtable.put(item.getLegName(k), non_free_space);
                    }
                }
            }
        }

        // if we're updating, size the active maps by the legs not counted yet
        int n = 0;
        // Active maps claim their unseen legs first, so pending maps do not count those legs
        // again.
        if (update)
        {
            for (int i = 0; i < j; i++)
            {
                Trip item = maps[i];
                if (item.isActive())
                {
                	int l = item.getLegCount();
                	long m = 0;
                	for (int k = 0; k < l; k++)
                	{
                		if (!hashtable.containsKey(item.getLegName(k)))
                		{
                			m += item.getLegDuration(k);
                    		hashtable.put(item.getLegName(k), free_space);
                		}
                	}
                	item.setPosition(m);
                }
            }
        }

        // size the pending maps (update) or the installed maps
        for (int i = 0; i < j; i++)
        {
            Trip item = maps[i];
            // Only maps of the matching state are sized and counted in n.
            if (update && item.isPending() || !update && item.isDone())
            {
                int l = item.getLegCount();
                long m = 0;
                for (int k = 0; k < l; k++)
                {
                    if ((update && !hashtable.containsKey(item.getLegName(k))) || (!update && hashtable.get(item.getLegName(k)) == free_space))
                    {
                        m += item.getLegDuration(k);
                    }
                }
                item.setPosition(m);
                n++;
            }
        }

        return n;
    }

    // notify the listener about map changes
    void notifyMaps(Trip[] newMaps)
    {
        if (listener != null)
        {
            listener.onMapsChanged(newMaps);
        }
    }

    // notify the listener about a download error
    void notifyError( int eventType, Exception e )
    {
        if (listener != null)
        {
            listener.onError(eventType, e, errorMessage);
            // The message is consumed only when a listener received it.
            errorMessage = null;
        }
    }

    // notify the listener that downloading has finished
    private void finish()
    {
        downloading = false;
        // Clearing updating here lets the next download use the onboard loader.
        updating = false;
        if (listener != null)
        {
            listener.onFinish();
        }
    }
}
