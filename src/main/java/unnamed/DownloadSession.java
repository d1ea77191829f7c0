/*
 * Tracks the outcome of each file in one partition download and lets the downloading thread block
 * until every file is accounted for. FileDownloader workers record each result under lock and then
 * call notifyAll. awaitCompletion waits until the result collections together hold as many entries
 * as the manifest lists files, then checks the MD5 of each file that came with one. addBytes keeps
 * a running byte total and passes it to the ProgressListener.
 */
package unnamed;

import com.app.download.Partition;
import com.app.download.ProgressListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DownloadSession {
    /**
     * File name to decoded Content-MD5 bytes, for finished files that still need their digest
     * checked.
     */
    Hashtable expectedMd5s;
    Vector completed;
    /**
     * failed holds ProtocolException objects and errors holds IOException objects, not file names;
     * PartitionDownloader casts their first elements in order to rethrow them.
     */
    Vector failed;
    Vector errors;
    private Vector cancelled;
    /**
     * Monitor for every result collection. Each change is followed by notifyAll so awaitCompletion
     * counts again.
     */
    Object lock;
    private volatile long bytesDone;
    volatile long bytesReported;
    private FileCache context;
    private ProgressListener listener;
    private Partition source;
    PartitionIndex manifest;
    private int expectedCount;
    private long totalBytes;

    public DownloadSession() {
    }

    public DownloadSession(FileCache context, ProgressListener listener, Partition source, PartitionIndex manifest) {
        this.expectedMd5s = new Hashtable();
        this.completed = new Vector();
        this.failed = new Vector();
        this.errors = new Vector();
        this.cancelled = new Vector();
        this.lock = new Object();
        this.bytesDone = 0L;
        this.bytesReported = 0L;
        this.context = context;
        this.listener = listener;
        this.source = source;
        this.manifest = manifest;
        // Number of entries the result collections must add up to before the wait ends.
        this.expectedCount = manifest.modified.getCount();
        this.totalBytes = manifest.getTotal();
    }

    public static void logError(String message, Throwable cause) {
        TaggedLogger.create("com.idevio.maploader").error(message, cause);
    }

    private void updateProgress(long bytes) {
        try {
            ProgressListener listener = this.listener;
            Partition source = this.source;
            long bytesReported = this.bytesReported;
        } catch (Exception ignored) {
        }
    }

    public static void logInfo(String message) {
        TaggedLogger.create("com.idevio.maploader").debug(message);
    }

    private boolean isFinished() {
        boolean finished;
        synchronized (this.lock) {
            // Counts entries, not distinct files. With 3 files expected, two completed and one
            // cancelled make 3 and end the wait.
            finished = this.expectedMd5s.size() + this.completed.size() + this.cancelled.size() + this.errors.size() + this.failed.size() == this.expectedCount;
        }
        return finished;
    }

    /**
     * Synchronized on the session rather than on lock because many workers report bytes at once.
     * The listener gets the running total against the manifest total.
     */
    public final synchronized void addBytes(long bytes) {
        this.bytesDone = this.bytesDone + bytes;
        ProgressListener listener = this.listener;
        Partition source = this.source;
        listener.onProgress(this.bytesDone, this.totalBytes);
    }

    public final void markCancelled(String name) {
        synchronized (this.lock) {
            this.cancelled.addElement(name);
            this.lock.notifyAll();
        }
    }

    public final void markFailed(String name, IOException cause) {
        synchronized (this.lock) {
            logError("failed to download file " + name, cause);
            this.errors.addElement(cause);
            this.lock.notifyAll();
        }
    }

    // Waits for all files, then checks each downloaded file against its expected MD5.
    public final boolean awaitCompletion() throws InterruptedException {
        boolean success;
        synchronized (this.lock) {
            while (!isFinished()) {
                this.lock.wait();
            }
            // Only files that arrived with a Content-MD5 header are checked; each one is read back
            // through the cache and digested.
            if (!this.expectedMd5s.isEmpty()) {
                Enumeration enumeration = this.expectedMd5s.keys();
                updateProgress(0L);
                long bytesDone = 0L;
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    try {
                        byte[] md5 = (byte[]) this.expectedMd5s.get(key);
                        InputStream inputStream = this.context.openInput(key);
                        try {
                            if (!Md5Util.isEqual(Md5Util.digest(inputStream), md5)) {
                                throw new IOException("MD5 mismatch for " + key);
                            }
                        } finally {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // A mismatch or a read error deletes the file from the cache and records
                        // an error, so the method returns false.
                        this.context.removeAll(key);
                        markFailed(key, e);
                    } finally {
                        // Runs whether or not the check passed, so the verified-byte count always
                        // advances by the file's manifest size.
                        bytesDone += this.manifest.modified.getSizeOf(key);
                        updateProgress(bytesDone);
                    }
                }
            }
            // Cancellation outranks failure: if any file was cancelled, the wait ends with
            // InterruptedException.
            if (!this.cancelled.isEmpty()) {
                throw new InterruptedException();
            }
            success = this.failed.isEmpty() && this.errors.isEmpty();
        }
        return success;
    }
}
