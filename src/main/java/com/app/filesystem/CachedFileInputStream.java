/*
 * Input stream over a RandomAccessFile that a FileCache hands out and reuses. close returns the
 * stream to its owner instead of closing the file. reset rewinds it for the next user and records
 * the time of use. closeFile truly closes the file when the cache evicts it.
 */
package com.app.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class CachedFileInputStream extends InputStream {

    private final RandomAccessFile raf;
    /**
     * FileCache reads file as the table key and lastUsed to judge eviction age.
     */
    final File file;
    long lastUsed;
    private FileCache owner;

    public CachedFileInputStream(FileCache owner, File file)
            throws IOException {
        this.owner = owner;
        this.file = file;
        this.raf = new RandomAccessFile(file, "r");
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        lastUsed = System.currentTimeMillis();
        raf.seek(0);
    }

    @Override
    public long skip(long bytes) throws IOException {
        // skipBytes takes an int and never moves past the end of the file, returning the number of
        // bytes actually skipped.
        return raf.skipBytes((int) bytes);
    }

    @Override
    public int read() throws IOException {
        return raf.read();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int result;
        long availableLong = raf.length() - raf.getFilePointer();
        if (availableLong == 0) {
            result = -1;
        } else {
            // readFully insists on the whole request, so the length is first clamped to the bytes
            // remaining. For example, with 10 left and 64 asked, it returns 10, and the next call
            // returns -1.
            int leftToRead = (int) Math.min(availableLong, length);
            raf.readFully(bytes, offset, leftToRead);
            result = leftToRead;
        }
        return result;
    }

    // Returns the stream to the cache instead of closing the file.
    @Override
    public synchronized void close() {
        owner.release(this);
    }

    @Override
    public int available() throws IOException {
        return (int) (raf.length() - raf.getFilePointer());
    }

    public void closeFile() throws IOException {
        raf.close();
    }
}
