/*
 * Resets a PartitionLoader to a given version and reports onStarted on success, or onException
 * with code 5 on any failure. writeVersion is a separate static helper. It deletes the partitions
 * returned by listPartitions(true) on a new PartitionManager over the cache, then writes the
 * version string to a file named version under the cache's base path.
 */
package unnamed;

import com.app.download.DownloadListener;
import com.app.download.PartitionLoader;
import java.io.IOException;

public final class VersionUpdateTask implements Runnable {
    private final PartitionLoader target;
    private final String version;
    private final DownloadListener callback;

    private VersionUpdateTask(PartitionLoader target, String version, DownloadListener callback) {
        this.target = target;
        this.version = version;
        this.callback = callback;
    }

    public static VersionUpdateTask create(PartitionLoader loader, String version, DownloadListener callback) {
        return new VersionUpdateTask(loader, version, callback);
    }

    @Override
    public final void run() {
        try {
            target.resetToVersion(version);
            // Reached only when resetToVersion returns without throwing.
            callback.onStarted();
        } catch (Exception e) {
            callback.onException(5, e);
        }
    }

    public static void writeVersion(FileCache cache, String version) throws IOException {
        PartitionManager manager = new PartitionManager(cache);
        manager.deletePartitions(manager.listPartitions(true));
        String versionPath = cache.basePath + "version";
        FileCache.writeString(cache.fileSystem.openOutputStream(versionPath), version);
    }
}
