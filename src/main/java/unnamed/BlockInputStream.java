package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * This reads a block directory as one stream. Block files are named prefix plus block index, e.g.
 * with blockSize 1000, position 2500 lies in "<prefix>2".
 */
final class BlockInputStream extends InputStream
{
    private InputStream current = null;
    private long position = 0L;
    private long currentBlock = -1;
    private final AbstractFileSystem fileSystem;
    private final String blockPrefix;
    private final long blockSize;

    public BlockInputStream(AbstractFileSystem fs, String blockPrefix, long blockSize)
    {
        this.fileSystem = fs;
        this.blockPrefix = blockPrefix;
        this.blockSize = blockSize;
    }

    private int readChunk(byte[] buffer, int start, int maxLength) throws IOException
    {
        openBlock();
        int chunkLength = current.read(buffer, start, maxLength);
        if (chunkLength > 0)
        {
            position += chunkLength;
        }
        return chunkLength;
    }

    // Switches to the block holding the current position; true if a new block was opened.
    private boolean openBlock() throws IOException
    {
        boolean ok = false;
        // blockSize must be positive, or this division throws ArithmeticException.
        long requiredBlock = position / blockSize;
        if (requiredBlock != currentBlock)
        {
            if (current != null)
            {
                current.close();
            }
            String fileName = blockPrefix + requiredBlock;
            // If the block file is missing, current stays on the previous block (or stays null),
            // so the next read hits its end or throws.
            if (fileSystem.exists(fileName))
            {
                current = fileSystem.openInputStream(fileName);
                currentBlock = requiredBlock;
                ok = true;
            }
        }
        return ok;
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
    public final synchronized int read() throws IOException
    {
        openBlock();
        int b = current.read();
        if (b != -1)
        {
            this.position++;
        }
        else
        {
            b = -1;
        }
        return b;
    }

    @Override
    public final int read(byte buffer[]) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int start, int maxLength) throws IOException
    {
        // The first chunk only fills up to the block boundary. With blockSize 1000 at position
        // 2500, that chunk is 500 bytes.
        int chunkMaxLength = (int) (blockSize - (position % blockSize));
        int chunkLength = 0;
        int total = 0;
        while (chunkMaxLength < maxLength)
        {
            chunkLength = readChunk(buffer, start, chunkMaxLength);
            if (chunkLength > 0)
            {
                total += chunkLength;
            }
            // A short read ends the call with what was read, so no gap is left in the buffer.
            if (chunkLength < chunkMaxLength)
            {
                return total == 0 ? chunkLength : total;
            }
            start += chunkMaxLength;
            maxLength -= chunkMaxLength;
            chunkMaxLength = (int) (blockSize - (position % blockSize));
        }
        chunkLength = readChunk(buffer, start, maxLength);
        // -1 is returned only when nothing at all was read.
        if (chunkLength == -1 && total == 0)
        {
            total = -1;
        }
        else if (chunkLength > 0)
        {
            total += chunkLength;
        }
        return total;
    }

    @Override
    public final synchronized long skip(long n) throws IOException
    {
        // Position moves ahead before the block switch. A freshly opened block is skipped to the
        // offset within that block; otherwise skipping continues within the current block.
        position += n;
        long skipped;
        if (openBlock())
        {
            long chunkSize = position % blockSize;
            current.skip(chunkSize);
            skipped = n;
        }
        else
        {
            skipped = current.skip(n);
        }
        return skipped;
    }
}
