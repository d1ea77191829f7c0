/*
 * Hands out cached file systems: one local file system per normalized root, optionally wrapped in
 * a block file system that is also cached per local instance. Both caches are guarded by
 * synchronizing on their own table, so concurrent callers asking for the same root get the same
 * object.
 */
package unnamed;

import java.util.Hashtable;

public final class FileSystemFactory
{
    private static final Hashtable fileSystems = new Hashtable();
    private static final Hashtable blockSizeFileSystems = new Hashtable();

    /**
     * Caching is keyed only by `lfs`, so a later call with a different `blockSize` returns the
     * instance created by the first call.
     */
    private static BlockFileSystem getBlockFileSystem(LocalFileSystem lfs, long blockSize)
    {
        if (blockSize <= 0)
        {
            throw new IllegalArgumentException("Invalid block size, has to be > 0");
        }

        BlockFileSystem fs;
        synchronized (blockSizeFileSystems)
        {
            fs = (BlockFileSystem) blockSizeFileSystems.get(lfs);
            if (fs == null)
            {
                fs = new BlockFileSystem(lfs, blockSize);
                blockSizeFileSystems.put(lfs, fs);
            }
        }

        return fs;
    }

    /**
     * A `blockSize` of zero or less selects the plain local file system. Any positive value wraps
     * it.
     */
    public static AbstractFileSystem open(String root, long blockSize)
    {
        AbstractFileSystem result;

        if (blockSize > 0)
        {
            result = getBlockFileSystem(getFileSystem(root), blockSize);
        }
        else
        {
            result = getFileSystem(root);
        }

        return result;
    }

    /**
     * Turns `root` into an absolute path with forward slashes, appending "/" if it has no slash at
     * all. The normalized string becomes the cache key and the root of the new instance.
     */
    private static LocalFileSystem getFileSystem(String root)
    {
        LocalFileSystem fs;
        synchronized (fileSystems)
        {
            // normalize the root so equal roots share one cached instance
            root = LocalFileSystem.absolutePath(root).replace('\\', '/');
            if (root.indexOf('/') == -1)
            {
                root += "/";
            }

            fs = (LocalFileSystem) fileSystems.get(root);
            if (fs == null)
            {
                fs = new LocalFileSystem(root);
                fileSystems.put(root, fs);
            }
        }
        return fs;
    }

    /**
     * The root of a path or "file:///" URL: everything up to and including the first "/" after
     * the scheme, e.g. "file:///C:/maps/x" gives "C:/" and "file:////sdcard/maps" gives "/".
     */
    public static String getRootPath(String path)
    {
        int start = path.startsWith("file:///") ? 8 : 0;
        // For a plain path with no slash, `indexOf` returns -1, so `slash` is 0 and the result is
        // the empty string.
        int slash = path.indexOf('/', start) + 1;
        return path.substring(start, slash);
    }
}
