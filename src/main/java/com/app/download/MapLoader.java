/*
 * Runs all partition work for a map cache on one ThreadPool: start lists partitions, and download,
 * deletePartition and resetToVersion queue their tasks, with results reaching the caller only
 * through the shared DownloadListener. The PartitionLoader built in the constructor is handed to
 * every task. One AbortFlag is passed to each download task so that shutdown can reach them.
 * download checks the requested version against the cache before anything is queued, so a mismatch
 * fails in the caller's thread.
 */
package com.app.download;

import java.io.IOException;

import com.app.download.protocol.ConnectionSource;

import unnamed.AbortFlag;
import unnamed.DownloadSession;
import unnamed.ListFilesTask;
import unnamed.PartitionDownloader;
import unnamed.PartitionIndex;
import unnamed.StringPair;
import unnamed.ThreadPool;
import unnamed.VersionUpdateTask;

public final class MapLoader
{
	final PartitionLoader loader;
    final DownloadListener callback;
    /**
     * Created with a size of 1 and named "Map Loader"; readLocalVersion, cancelCurrentDownload and
     * getAvailableSpace bypass it and run on the caller's thread.
     */
    private final ThreadPool executor;
    private final AbortFlag abortFlag = new AbortFlag();

    public MapLoader(ConnectionSource source, String fels, String models, int cacheSize,
            DownloadListener callback) {
    	this(source, fels, models, 1, 0, callback);
    }

    private MapLoader(ConnectionSource source, String fels,
            String models, int concurrency, long cacheSize, DownloadListener callback) {

    	super();
    	

    	loader = new PartitionLoader(source, fels, models,
    			concurrency, 0);
    	this.callback = callback;

    	executor = new ThreadPool(1, "Map Loader");
    }

    public void start() {
    	executor.execute(ListFilesTask.ofAll(loader, callback));
    }

    /**
     * Throws IllegalArgumentException when the entry's version differs from the cached one or when
     * the local version cannot be read; the comparison ignores case, so a requested "V2" matches a
     * local "v2".
     */
    public void download(PartitionEntry entry) {
    	String version = entry.getPartition().getVersion();
    	try {
    		String localVersion = loader.getLocalVersion();
    		if (!version.equalsIgnoreCase(localVersion)) {
    			throw new IllegalArgumentException("requested version: " + version + ", local version: " + localVersion);
    		}
    	} catch (IOException e) {
			throw new IllegalArgumentException("requested version: " + version + ", local version: unknown");
    	}
    	
    	Runnable r = PartitionDownloader.createTask(loader.manager, entry, callback, abortFlag);
    	DownloadSession.logInfo(("scheduling download of " + entry.getPartition()));
    	executor.execute(r);
    }

    public void deletePartition(final Partition partition) {
        executor.execute(new Runnable() {
           @Override
           public void run() {
               try {
                   DownloadSession.logInfo("preparing deletion of local partition");
                   PartitionLoader target = loader;
                   // The single partition is wrapped in an array because the store deletes a batch
                   // of pairs.
                   Partition[] partitions = new Partition[] { partition };
                   StringPair[] pairs = new StringPair[partitions.length];
                   for (int i = 0; i < partitions.length; i++) {
                       pairs[i] = StringPair.from(partitions[i]);
                   }
                   DownloadSession.logInfo("deleting " + pairs.length + " partitions");
                   target.manager.store.deletePartitions(pairs);
                   DownloadSession.logInfo("local partition deleted, notifying callback");
                   callback.onDeleted(partition);
               } catch(Exception e) {
                   callback.onException(6, e);
               } catch(Throwable e) {
                   DownloadSession.logError("an error occurred while deleting a local partition", e);
               }
           }
        });
    }

    public void resetToVersion(String version) {
        executor.execute(VersionUpdateTask.create(loader, version, callback));
    }

    public void shutdown(boolean flag) {
    	// Cancels the flag shared with all download tasks first, then the running download, then
    	// closes the executor's queue.
    	abortFlag.cancel();

        PartitionDownloader.cancelCurrent();
        executor.queue.close();
    }

    public String readLocalVersion() throws IOException {
        return loader.getLocalVersion();
    }

    /**
     * Cancels the current download and returns its partition; null when there is none.
     */
    public Partition cancelCurrentDownload() {
        PartitionIndex index = PartitionDownloader.cancelCurrent();
		if (index == null) {
			return null;
		} else {
			return index.partition;
		}
    }

    public long getAvailableSpace()
    {
        return loader.manager.cache.fileSystem.getAvailableSpace();
    }

}
