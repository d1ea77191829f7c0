/*
 * Read-only InputStream over a RandomAccessFile that FileStreamCache hands out and reuses. close()
 * does not close the file; it gives the stream back to the cache, which calls reset() before reuse
 * and closeFile() on eviction. lastUsed records when the stream was last opened or reset, and it
 * drives both idle eviction and the staleness check in reset.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class CachedFileStream extends InputStream {
    private FileStreamCache cache;
    final File file;
    private final RandomAccessFile raf;
    long lastUsed;

    public CachedFileStream(FileStreamCache cache, File file) throws IOException {
        super();
        this.cache = cache;
        this.file = file;
        raf = new RandomAccessFile(file, "r");
        lastUsed = System.currentTimeMillis();
        raf.seek(0L);
    }

    static long idleTime(CachedFileStream stream) {
        return System.currentTimeMillis() - stream.lastUsed;
    }

    public final void closeFile() throws IOException {
        raf.close();
    }

    @Override
    public final int available() throws IOException {
        return (int) (raf.length() - raf.getFilePointer());
    }

    @Override
    public final synchronized void close() {
        cache.release(this);
    }

    @Override
    public final int read() throws IOException {
        return raf.read();
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // Never asks for more than the bytes left, so readFully cannot run past the end. With 100
        // bytes left and len 1024, count is 100 and the next call returns -1.
        long remaining = raf.length() - raf.getFilePointer();
        int count;
        if (remaining == 0L) {
            count = -1;
        } else {
            count = (int) Math.min(remaining, len);
            raf.readFully(b, off, count);
        }
        return count;
    }

    @Override
    public final synchronized void reset() throws IOException {
        // A file changed after the stream's last use makes the handle unusable;
        // FileStreamCache.open catches this IllegalStateException and opens a fresh stream.
        if (file.lastModified() > lastUsed) {
            throw new IllegalStateException();
        }
        lastUsed = System.currentTimeMillis();
        raf.seek(0L);
    }

    @Override
    public final long skip(long n) throws IOException {
        return raf.skipBytes((int) n);
    }
}
