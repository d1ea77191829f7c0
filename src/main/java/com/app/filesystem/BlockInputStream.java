/*
 * Reads a file stored as consecutive block files, each named basePath plus its block number, as
 * one stream. It keeps one logical position. advanceBlock derives the block index as position /
 * blockSize and opens that block whenever the index changes, closing the previous one. Reads that
 * cross a block boundary are split so each part comes from a single block.
 */
package com.app.filesystem;

import java.io.IOException;
import java.io.InputStream;

final class BlockInputStream extends InputStream {

    private final String basePath;
    private final long blockSize;
    private final FileSystem fileSystem;
    private InputStream current = null;
    private long position = 0;
    /**
     * -1 means no block is open yet, so the first read opens block 0.
     */
    private long currentBlock = -1;

    public BlockInputStream(FileSystem fileSystem, String basePath,
            long blockSize) {
        this.fileSystem = fileSystem;
        this.basePath = basePath;
        this.blockSize = blockSize;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        position += n;
        long result;
        if (advanceBlock()) {
            // A newly opened block starts at its beginning, so only the offset within it is
            // skipped. For example, block size 100 and position 250 open block 2 and skip 50.
            long blockPosition = position % blockSize;
            current.skip(blockPosition);
            result = n;
        } else {
            result = current.skip(n);
        }
        return result;
    }

    // Opens the block file containing the current position if it changed.
    private boolean advanceBlock() throws IOException {
        boolean result = false;
        long block = position / blockSize;
        if (block != currentBlock) {
            if (current != null) {
                current.close();
            }
            String file = basePath + block;
            // When the block file does not exist, currentBlock stays as it was and false is
            // returned.
            if (fileSystem.exists(file)) {
                current = fileSystem.open(file);
                currentBlock = block;
                result = true;
            }
        }
        return result;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int offset, int count) throws IOException {
        // Bytes left before the next boundary. For example, block size 100, position 250 and count
        // 120 read 50 from block 2, then 70 from block 3.
        int leftInBlock = (int) (blockSize - position % blockSize);
        int totalRead = 0;
        while (leftInBlock < count) {
            int read = readFromBlock(bytes, offset, leftInBlock);
            if (read > 0) {
                totalRead += read;
            }
            // A short read ends the call. It returns the bytes gathered so far, or that read's own
            // result when nothing was gathered.
            if (read < leftInBlock) {
                return totalRead == 0 ? read : totalRead;
            }
            offset += leftInBlock;
            count -= leftInBlock;
            leftInBlock = (int) (blockSize - position % blockSize);
        }
        int read = readFromBlock(bytes, offset, count);
        // -1 is returned only when nothing at all was read in this call.
        if (read == -1 && totalRead == 0) {
            totalRead = -1;
        } else if (read > 0) {
            totalRead += read;
        }
        return totalRead;
    }

    private int readFromBlock(byte[] bytes, int offset, int count)
            throws IOException {
        // Runs before every read, so a read that stopped exactly at a boundary moves on to the
        // next block first.
        advanceBlock();
        int read = current.read(bytes, offset, count);
        if (read > 0) {
            position += read;
        }
        return read;
    }

    @Override
    public synchronized int read() throws IOException {
        int result = -1;
        advanceBlock();
        int read = current.read();
        if (read != -1) {
            position += 1;
            result = read;
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            current.close();
        }
    }
}
