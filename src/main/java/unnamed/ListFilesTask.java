/*
 * Loads partition information through a PartitionLoader and reports it to a DownloadListener. With
 * no partition it lists all partitions and passes them to onPartitionsLoaded; with a partition it
 * asks the loader to fetch that partition. Failures go to onHttpError or onException, with code 2
 * when a partition is set and 3 otherwise.
 */
package unnamed;

import com.app.download.DownloadListener;
import com.app.download.PartitionLoader;
import com.app.download.protocol.ProtocolException;

public final class ListFilesTask implements Runnable {
    private final PartitionLoader service;
    private final String partition;
    private final DownloadListener callback;

    private ListFilesTask(PartitionLoader service, String partition, DownloadListener callback) {
        this.service = service;
        this.partition = null;
        this.callback = callback;
    }

    private int errorCode() {
        return hasPartition() ? 2 : 3;
    }

    public static ListFilesTask ofAll(PartitionLoader loader, DownloadListener callback) {
        return new ListFilesTask(loader, null, callback);
    }

    private boolean hasPartition() {
        return this.partition != null;
    }

    @Override
    public final void run() {
        try {
            if (hasPartition()) {
                this.service.fetchPartitions(this.partition);
            } else {
                this.callback.onPartitionsLoaded(this.service.listPartitions());
            }
        } catch (ProtocolException e) {
            this.callback.onHttpError(errorCode(), e);
        } catch (Exception e) {
            this.callback.onException(errorCode(), e);
        }
    }
}
