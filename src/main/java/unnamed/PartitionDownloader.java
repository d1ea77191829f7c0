/*
 * Downloads every modified file of one partition in parallel and allows only one such download at
 * a time in the process. start registers the instance in a static slot under LOCK. download writes
 * the partition index, schedules one FileDownloader per file on a thread pool and waits on a
 * DownloadSession. finish clears the slot, sets the abort flag and closes the pool queue, and
 * cancelCurrent lets another thread stop the running download the same way.
 */
package unnamed;

import com.app.download.DownloadListener;
import com.app.download.Partition;
import com.app.download.PartitionEntry;
import com.app.download.ProgressListener;
import com.app.download.protocol.ConnectionProvider;
import com.app.download.protocol.ProtocolException;
import java.io.IOException;

public final class PartitionDownloader {
    private static final Object LOCK = new Object();
    /**
     * The active downloader or null. start sets it and only finish clears it.
     */
    private static PartitionDownloader current = null;
    private final DownloadContext context;
    private final ProgressListener listener;
    private final StreamSource source;
    private final ThreadPool pool;
    private final Partition partition;
    private final PartitionIndex info;
    private final long size;
    private final AbortFlag abortFlag;

    private PartitionDownloader(DownloadContext context, Partition partition, StreamSource source, ProgressListener listener) throws IOException {
        this.context = context;
        this.listener = listener;
        this.source = source;
        this.pool = new ThreadPool(context.threads, "File Download");
        this.partition = partition;
        // The index is loaded while the object is built. If loading fails, start never assigns
        // current, so the slot stays free.
        this.info = source.open();
        this.size = this.info.getTotal();
        this.abortFlag = new AbortFlag();
    }

    public static PartitionDownloader start(DownloadContext context, Partition partition, StreamSource source, ProgressListener listener) throws IOException {
        PartitionDownloader downloader;
        synchronized (LOCK) {
            // A second start while a download is registered fails at once instead of waiting.
            if (current != null) {
                String id = current.partition.getId();
                String version = current.partition.getVersion();
                throw new IllegalStateException("partition " + id + ", " + version + " is currently being downloaded");
            }
            downloader = new PartitionDownloader(context, partition, source, listener);
            current = downloader;
        }
        return downloader;
    }

    public static PartitionIndex cancelCurrent() {
        PartitionIndex cancelledIndex;
        DownloadSession.logInfo("cancelling current download");
        synchronized (LOCK) {
            if (current == null) {
                DownloadSession.logInfo("no download in progress");
                cancelledIndex = null;
            } else {
                PartitionIndex info = current.info;
                // Setting the abort flag stops workers at their next chunk, and the waiting
                // download ends as cancelled.
                current.finish();
                cancelledIndex = info;
            }
        }
        return cancelledIndex;
    }

    /**
     * Builds a task that loads the entry's index from the store through PartitionOpener and then
     * runs a download with it.
     */
    public static Runnable createTask(DownloadContext context, PartitionEntry entry, DownloadListener callback, AbortFlag abort) {
        return new DownloadTask(context, entry.getPartition(), new PartitionOpener(context.store, entry), callback, abort);
    }

    /**
     * Queues one FileDownloader per modified file, each with its own connection provider from the
     * context's source. All of them share the session and the abort flag.
     */
    private static void scheduleFiles(DownloadContext context, ThreadPool pool, PartitionIndex index, DownloadSession session, AbortFlag abort) {
        FileSizeMap modified = index.modified;
        FileSizeMap synced = index.synced;
        index.partition.getVersion();
        for (int i = 0; i < modified.getCount(); i++) {
            String name = modified.getNameAt(i);
            synced.getSizeOf(name);
            DownloadSession.logInfo("scheduling download of " + name);
            ConnectionProvider provider = context.source.getProvider(name);
            pool.execute(new FileDownloader(context.cache, provider, name, session, abort));
        }
    }

    private void finish() {
        synchronized (LOCK) {
            // The current == this check makes repeated calls harmless: download calls finish on
            // every exit, and a call after cancelCurrent does nothing.
            if (current == this) {
                this.abortFlag.cancel();
                current.pool.queue.close();
                current = null;
            }
        }
    }

    public final boolean download() throws IOException {
        boolean result = true;
        try {
            // A partition with zero bytes to fetch schedules no work. Its index is written only if
            // the store lacks the partition, and then removePartition is called at once.
            if (this.size == 0) {
                PartitionIndex index = this.info;
                PartitionManager store = this.context.store;
                if (!store.exists(index.partition)) {
                    store.writeIndex(index.partition, index.serialize());
                    store.removePartition(index.partition);
                }
                return result;
            }
            try {
                DownloadSession.logInfo("downloading parition " + this.partition);
                // The index is written before any file is fetched, and removePartition is called
                // only after every file has succeeded.
                this.context.store.writeIndex(this.info.partition, this.info.serialize());
                DownloadSession session = new DownloadSession(this.context.cache, this.listener, this.partition, this.info);
                this.listener.onProgress(0L, this.size);
                scheduleFiles(this.context, this.pool, this.info, session, this.abortFlag);
                // A ProtocolException is rethrown before any IOException. The casts depend on
                // failed holding only ProtocolExceptions and errors holding only IOExceptions.
                if (!session.awaitCompletion()) {
                    synchronized (session.lock) {
                        if (!session.failed.isEmpty()) {
                            throw ((ProtocolException) session.failed.firstElement());
                        } else if (!session.errors.isEmpty()) {
                            throw ((IOException) session.errors.firstElement());
                        }
                    }
                }
                DownloadSession.logInfo("finished downloading parition " + this.partition);
                this.context.store.removePartition(this.info.partition);
                return result;
            } catch (InterruptedException e) {
            } catch (IOException e) {
                finish();
                throw e;
            }
        } finally {
            finish();
        }
        // Reached only after the wait was cancelled. The InterruptedException was swallowed,
        // finish has already run in finally, and the caller gets false.
        return false;
    }
}
