/*
 * Downloads one file of a partition into the file cache on a pool thread and records the result in
 * the shared DownloadSession. run opens the connection, picks append or overwrite from the HTTP
 * status, and streams the body through writeChunk, which also reports progress. It then commits
 * the file and files it either as awaiting MD5 or as completed. Exceptions go to failed, errors or
 * cancelled, and every path notifies the session's lock so the waiting download can count again.
 */
package unnamed;

import com.app.download.protocol.Connection;
import com.app.download.protocol.ConnectionProvider;
import com.app.download.protocol.ProtocolException;
import java.io.IOException;
import java.io.OutputStream;

public final class FileDownloader extends AbortableTransfer implements Runnable {
    private OutputStream output = null;
    private final String name;
    private final DownloadSession session;
    private final FileCache context;
    private final AbortFlag abort;

    public FileDownloader(FileCache context, ConnectionProvider provider, String name, DownloadSession session, AbortFlag abort) {
        super(provider, abort);
        this.name = name;
        this.session = session;
        this.context = context;
        this.abort = abort;
    }

    /**
     * Best-effort flush and close used from finally blocks. IOExceptions are dropped so they
     * cannot replace an exception already in flight.
     */
    private void closeQuietly() {
        try {
            if (this.output != null) {
                this.output.flush();
            }
        } catch (IOException e) {
        }
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (IOException e) {
        }
    }

    @Override
    public final void writeChunk(byte[] bytes, int length) throws IOException {
        this.output.write(bytes, 0, length);
        // Anything thrown by progress reporting is swallowed, so it cannot fail a chunk that was
        // already written.
        try {
            this.session.addBytes((long) length);
        } catch (Throwable th) {
        }
    }

    @Override
    public final void run() {
        boolean resume = false;
        try {
            if (this.abort.isCancelled()) {
                DownloadSession.logInfo("cancelling download of " + this.name);
                this.session.markCancelled(this.name);
                return;
            }
            DownloadSession.logInfo("opening connection to download " + this.name);
            Connection connection = openStream();
            String md5 = connection.getHeaderField("Content-MD5");
            try {
                // Status 206 (Partial Content) means only the rest of the file is sent. The bytes
                // already on disk count as progress, and the file is opened for append instead of
                // being overwritten.
                if (connection.getStatus() == 206) {
                    resume = true;
                }
                if (resume) {
                    this.session.addBytes(this.context.getSize(this.name));
                    this.output = this.context.openAppend(this.name);
                } else {
                    this.output = this.context.openOutput(this.name);
                }
                try {
                    DownloadSession.logInfo("downloading " + this.name + " (resume = " + resume + ")");
                    execute(connection);
                    this.output.flush();
                    this.output.close();
                    DownloadSession.logInfo("finished downloading " + this.name);
                } finally {
                    closeQuietly();
                }
                // Reached only when the whole body was written and closed; an exception from
                // execute skips the commit.
                this.context.commit(this.name);
            } finally {
                connection.close();
            }
            // Content-MD5 is base64. With no header the array is empty, and the file goes to
            // completed without verification.
            byte[] expectedMd5 = md5 == null ? new byte[0] : Base64Codec.getInstance().decode(md5);
            DownloadSession session = this.session;
            String fileName = this.name;
            synchronized (session.lock) {
                if (expectedMd5.length > 0) {
                    // Only files queued for MD5 checking add their manifest size to bytesReported.
                    session.bytesReported += session.manifest.modified.getSizeOf(fileName);
                    session.expectedMd5s.put(fileName, expectedMd5);
                } else {
                    session.completed.addElement(fileName);
                }
                session.lock.notifyAll();
            }
        } catch (ProtocolException e) {
            // ProtocolException goes to failed so PartitionDownloader can rethrow it with that
            // type; other I/O failures go to errors through markFailed.
            DownloadSession session = this.session;
            String fileName = this.name;
            synchronized (session.lock) {
                DownloadSession.logError("failed to download file " + fileName, e);
                session.failed.addElement(e);
                session.lock.notifyAll();
            }
        } catch (IOException e) {
            this.session.markFailed(this.name, e);
        } catch (InterruptedException e) {
            this.session.markCancelled(this.name);
        } catch (Throwable th) {
            // Any other throwable is wrapped as an IOException so the file still counts toward
            // completion and awaitCompletion does not wait forever.
            this.session.markFailed(this.name, new IOException(th.getMessage()));
        }
    }
}
