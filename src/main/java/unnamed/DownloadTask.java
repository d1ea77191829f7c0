/*
 * Carries out one partition download from start to end. It loads the partition index, asks the
 * listener whether to go on given the file count and total size, then runs a PartitionDownloader.
 * Results reach the DownloadListener as onCancelled, onFinished, onHttpError or onException, and
 * both error callbacks use code 4.
 */
package unnamed;

import com.app.download.DownloadListener;
import com.app.download.Partition;
import com.app.download.protocol.ProtocolException;

final class DownloadTask implements Runnable {
    private final DownloadContext context;
    private final Partition partition;
    private final StreamSource source;
    private final DownloadListener callback;
    private final AbortFlag abortFlag;

    public DownloadTask(DownloadContext context, Partition partition, StreamSource source, DownloadListener callback, AbortFlag abortFlag) {
        this.context = context;
        this.partition = partition;
        this.source = source;
        this.callback = callback;
        this.abortFlag = abortFlag;
    }

    @Override
    public final void run() {
        // A flag already set before the task runs skips all network work.
        if (this.abortFlag.isCancelled()) {
            DownloadSession.logInfo("cancelling download of " + this.partition);
            this.callback.onCancelled();
            return;
        }
        try {
            DownloadSession.logInfo("downloading list of files for " + this.partition);
            PartitionIndex info = this.source.open();
            int fileCount = info.modified.getCount();
            long totalSize = info.getTotal();
            DownloadListener callback = this.callback;
            Partition partition = this.partition;
            if (this.callback.proceedWithDownload(fileCount, totalSize)) {
                DownloadSession.logInfo("downloading " + partition);
                // download() returns false when the wait was cancelled, and in that case no
                // callback is made here.
                if (PartitionDownloader.start(this.context, partition, this.source, callback).download()) {
                    this.callback.onFinished();
                    return;
                }
                return;
            }
            this.callback.onCancelled();
        } catch (ProtocolException e) {
            this.callback.onHttpError(4, e);
        } catch (Exception e) {
            this.callback.onException(4, e);
        }
    }
}
