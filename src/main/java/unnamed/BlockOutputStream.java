/*
 * Splits one byte stream across files named blockPrefix plus a block number ("x/0", "x/1", ...),
 * each holding at most blockSize bytes. position counts the bytes of the logical file, and the
 * block index is position / blockSize. openBlock closes the previous block and opens the matching
 * file whenever that index changes. In append mode position starts at the prefix's total size and
 * blocks are opened with openAppendStream, so writing continues inside the partly filled last
 * block.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BlockOutputStream extends OutputStream
{
    private OutputStream current = null;
    private long position = 0;
    /**
     * -1 matches no real index, so the first openBlock always opens a file.
     */
    private long currentBlock = -1;
    private final AbstractFileSystem fileSystem;
    private final String blockPrefix;
    private final long blockSize;
    private final boolean append;

    public BlockOutputStream(AbstractFileSystem fs, String blockPrefix, long blockSize) throws IOException
    {
        this(fs, blockPrefix, blockSize, false);
    }

    public BlockOutputStream(AbstractFileSystem fs, String blockPrefix, long blockSize, boolean append) throws IOException
    {
        this.fileSystem = fs;
        this.blockPrefix = blockPrefix;
        this.blockSize = blockSize;
        this.append = append;
        position = (append) ? fs.totalSize(blockPrefix) : 0;
        openBlock();
    }

    private void openBlock() throws IOException
    {
        // With blockSize 100 and position 250, this gives block 2, file blockPrefix + "2".
        long requiredBlock = position / blockSize;
        if (requiredBlock != currentBlock)
        {
            if (current != null)
            {
                current.close();
            }
            String fileName = blockPrefix + requiredBlock;
            // The append flag applies to every block opened, including blocks created later in the
            // stream.
            current = (append) ? fileSystem.openAppendStream(fileName) : fileSystem.openOutputStream(fileName);
            currentBlock = requiredBlock;
        }
    }

    private void writeChunk(byte[] buffer, int start, int maxLength) throws IOException
    {
        openBlock();
        current.write(buffer, start, maxLength);
        position += maxLength;
    }

    @Override
    public final void close() throws IOException
    {
        if (current != null)
        {
            current.close();
        }
    }

    @Override
    public final void write(int b) throws IOException
    {
        openBlock();
        current.write(b);
        position++;
    }

    @Override
    public final void write(byte buffer[]) throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    @Override
    public final void write(byte[] buffer, int start, int maxLength) throws IOException
    {
        // Room left in the current block. With blockSize 100 and position 250, writing 120 bytes
        // first writes 50 to block 2; at position 300 the room is 100, which is not below 70, so
        // the last 70 go to block 3. An exact fit stays in the current block, and the next write
        // switches.
        int chunkMaxLength = (int) (blockSize - (position % blockSize));

        while (chunkMaxLength < maxLength)
        {
            writeChunk(buffer, start, chunkMaxLength);
            start += chunkMaxLength;
            maxLength -= chunkMaxLength;
            chunkMaxLength = (int) (blockSize - (position % blockSize));
        }
        writeChunk(buffer, start, maxLength);
    }
}
