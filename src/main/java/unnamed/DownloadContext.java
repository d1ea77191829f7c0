/*
 * Holds what a partition download needs: the source of per-file connection providers, the file
 * cache the files go to, the worker thread count and a PartitionManager built over that same
 * cache. It also has two static argument checks that throw NullArgumentException or
 * IllegalArgumentException.
 */
package unnamed;

import com.app.errors.NullArgumentException;
import com.app.download.protocol.ConnectionSource;

public final class DownloadContext {
    public ConnectionSource source;
    public FileCache cache;
    public int threads;
    public PartitionManager store;

    private DownloadContext() {
    }

    public DownloadContext(ConnectionSource source, FileCache cache, int threadCount) {
        this.source = source;
        this.cache = cache;
        this.threads = threadCount;
        this.store = new PartitionManager(cache);
    }

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            throw new NullArgumentException(message);
        }
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
