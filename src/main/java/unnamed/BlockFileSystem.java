/*
 * Layers a block-splitting view over a LocalFileSystem. A file "dir/name" is stored as numbered
 * block files inside the directory "dir/_BLOCKS_name/", written by BlockOutputStream and read by
 * BlockInputStream with the same block size. Most operations first derive that block directory
 * name and act on it if it exists, and otherwise fall back to the plain file of the same name in
 * the underlying storage. Names ending in '/' make blockDirName throw IllegalArgumentException,
 * which most methods catch to take the plain-file path. Listing reports each block directory as an
 * entry in the directory list under its plain name.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class BlockFileSystem extends AbstractFileSystem
{
    /**
     * Backing store holding both plain files and block directories; every operation is delegated
     * to it.
     */
    private final LocalFileSystem storage;
    /**
     * Bytes per block file, handed to each block stream; readers and writers of one file must use
     * the same value.
     */
    private final long blockSize;

    BlockFileSystem(LocalFileSystem storage, long blockSize)
    {
        super(storage.getRoot());
        this.storage = storage;
        this.blockSize = blockSize;
    }

    // Maps "dir/name" to "dir/_BLOCKS_name/"; a name ending in '/' is rejected.
    private static String blockDirName(String fileName)
    {
        // slash is the index just past the last '/', or 0 when there is none. For example, "a/b"
        // gives 2 and "a/_BLOCKS_b/", "b" gives "_BLOCKS_b/", and "a/" gives slash == length, so
        // it throws.
        int slash = fileName.lastIndexOf('/') + 1;
        if (slash == fileName.length())
        {
            throw new IllegalArgumentException("");
        }
        else
        {
            return (slash > 0 ? fileName.substring(0, slash) : "") + "_BLOCKS_" + fileName.substring(slash) + "/";
        }
    }

    @Override
    public final String getRoot()
    {
        return storage.getRoot();
    }

    @Override
    public final void rename(String sourceName, String targetName) throws IOException
    {
        // The plain file is renamed only if present, but the block directory rename is always
        // attempted, so its outcome on a missing directory depends on storage.rename.
        if (storage.exists(sourceName))
        {
            storage.rename(sourceName, targetName);
        }
        String sourceBlockDir = blockDirName(sourceName);
        String targetBlockDir = blockDirName(targetName);
        storage.rename(sourceBlockDir, targetBlockDir);
    }

    @Override
    public final void list(String startDir, String pattern, boolean useNames, Vector fileList, Vector dirList) throws IOException
    {
        // A null list is replaced by a local vector so that storage.list has targets; a caller
        // passing null receives nothing through that argument.
        if (fileList == null)
        {
            fileList = new Vector();
        }
        if (dirList == null)
        {
            dirList = new Vector();
        }
        storage.list(startDir, pattern, useNames, fileList, dirList);
        for (int i = 0; i < fileList.size(); i++)
        {
            String fileName = fileList.elementAt(i).toString();
            if (fileName.startsWith("_BLOCKS_"))
            {
                // substring(8, length - 1) drops the "_BLOCKS_" prefix and the trailing character,
                // so "_BLOCKS_log/" becomes "log". The i-- keeps the loop on the element that
                // shifted into slot i.
                dirList.addElement(fileName.substring(8, fileName.length() - 1));
                fileList.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * For a normal name the block directory or a plain file of that name counts, as
     * openInputStream falls back to the plain file.
     */
    @Override
    public final boolean exists(String fileName)
    {
        boolean ok = false;
        try
        {
            String blockDirName = blockDirName(fileName);
            // Either form counts, because openInputStream falls back to the plain file when no
            // block directory exists.
            ok = storage.exists(blockDirName) || storage.exists(fileName);
        }
        catch (IllegalArgumentException e)
        {
            // A name ending in '/' has no block form, so only the plain entry is checked.
            ok = storage.exists(fileName);
        }
        return ok;
    }

    @Override
    public final long getAvailableSpace()
    {
        return storage.getAvailableSpace();
    }

    @Override
    public final boolean isDirectory(String dirName)
    {
        try
        {
            String blockDirName = blockDirName(dirName);
            // An existing block directory means the name is a blocked file, so it is not reported
            // as a directory even though storage holds a directory for it.
            if (storage.exists(blockDirName))
            {
                return false;
            }
        }
        catch (IllegalArgumentException e) {}

        return storage.isDirectory(dirName);
    }

    @Override
    protected final long fileLength(String fileName) throws IOException
    {
        // The plain file's size wins; otherwise the block directory's total size is used. A name
        // ending in '/' with no plain file lets IllegalArgumentException propagate from here.
        long size = -1;
        if (storage.exists(fileName))
        {
            size = storage.totalSize(fileName);
        }
        else
        {
            String blockDirName = blockDirName(fileName);
            size = storage.totalSize(blockDirName);
        }
        return size;
    }

    @Override
    public final OutputStream openAppendStream(String fileName) throws IOException
    {
        OutputStream out = null;

        String blockDirName = blockDirName(fileName);
        // There is no existence check or directory creation here. The stream starts at the block
        // directory's current total size, and a name ending in '/' throws to the caller.
        out = new BlockOutputStream(storage, blockDirName, blockSize, true);

        return out;
    }

    @Override
    public final InputStream openInputStream(String fileName) throws IOException
    {
        InputStream in = null;
        try
        {
            String blockDirName = blockDirName(fileName);
            // Block storage is preferred when its directory exists; otherwise in stays null.
            if (storage.exists(blockDirName))
            {
                in = new BlockInputStream(storage, blockDirName, blockSize);
            }
        }
        catch (IllegalArgumentException e) {}
        // Reached when the name has no block directory or ends in '/'.
        if (in == null)
        {
            in = storage.openInputStream(fileName);
        }
        return in;
    }

    @Override
    public final OutputStream openOutputStream(String fileName) throws IOException
    {
        OutputStream out = null;
        try
        {
            String blockDirName = blockDirName(fileName);
            // Old blocks are deleted first, so stale blocks left over from longer earlier content
            // cannot remain after the new write; the directory is then recreated empty.
            if (storage.exists(blockDirName))
            {
                storage.deleteTree(blockDirName);
            }
            storage.createDirectories(blockDirName);
            out = new BlockOutputStream(storage, blockDirName, blockSize);
        }
        catch (IllegalArgumentException e)
        {
            // A name ending in '/' is written as a plain file.
            out = storage.openOutputStream(fileName);
        }
        return out;
    }

    @Override
    public final long deleteFile(String fileName) throws IOException
    {
        long size = 0;
        try
        {
            String blockDirName = blockDirName(fileName);
            if (storage.exists(blockDirName))
            {
                // The size is measured before deletion because it is the return value.
                size = storage.totalSize(blockDirName);
                storage.deleteTree(blockDirName);
                return size;
            }
        }
        catch (IllegalArgumentException e) {}
        // Used when there is no block directory; the result is whatever storage.deleteFile
        // reports.
        size = storage.deleteFile(fileName);
        return size;
    }

    @Override
    public final void deleteTree(String dirName) throws IOException
    {
        storage.deleteTree(dirName);
    }
}
