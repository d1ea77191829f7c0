/*
 * Maps names to `java.io.File` objects under a root directory and rejects any name that resolves
 * outside that root. Input streams are opened through a per-instance stream cache. Renaming,
 * writing, appending and deleting first drop the file's cache entry, so cached streams are not
 * reused after the file changes. Directory listings add a "/" to each directory name, and the
 * inherited helpers and `deleteTree` rely on this when they concatenate paths.
 */
package unnamed;

import com.app.encoding.StringUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public final class LocalFileSystem extends AbstractFileSystem
{
    private static final TaggedLogger log = TaggedLogger.create("com.idevio.filesystem.PlainFileSystem");

    /**
     * Shared by all operations of this instance. Each mutating method calls `remove` on it before
     * touching the file.
     */
    private final FileStreamCache streamCache = new FileStreamCache();

    LocalFileSystem(String root)
    {
        super(root);
    }

    static String absolutePath(String root)
    {
        return (new File(root)).getAbsolutePath();
    }

    /**
     * Absolute names are used as they are, and relative names are resolved against the root. Both
     * kinds must pass the root check.
     */
    private File resolveFile(String name)
    {
        File result = new File(name);

        if (!result.isAbsolute())
        {
            result = new File(getRoot(), name);
        }

        checkInsideRoot(result);

        return result;
    }

    /**
     * Compares normalized absolute paths, so "." and ".." segments are resolved first, for example
     * "/data/maps/../x" becomes "/data/x" and is rejected. The separator is added to the prefix so
     * that a root "/data/maps" does not accept "/data/maps2/f", while the root itself is still
     * allowed.
     */
    private void checkInsideRoot(File file)
    {
        String path = normalizedPath(file);
        String base = normalizedPath(new File(getRoot()));
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;

        if (!path.equals(base) && !path.startsWith(prefix))
        {
            throw new IllegalArgumentException("cannot handle file from different root" +
                ", file: " + file +
                ", root: " + getRoot());
        }
    }

    private static String normalizedPath(File file)
    {
        // URI normalization removes "." and ".." segments without touching the disk, so symbolic
        // links are not resolved.
        return new File(file.getAbsoluteFile().toURI().normalize()).getPath();
    }

    @Override
    public final void rename(String name, String newName) throws IOException
    {
        File f = resolveFile(name);
        streamCache.remove(f);

        // The target is checked separately, because `newName` may contain ".." or separators that
        // move it out of the root.
        File newFile = new File(f.getParent() + "/" + newName);
        checkInsideRoot(newFile);
        if (!f.renameTo(newFile))
            throw new IOException("failed to rename " + f + " to " + newFile);
    }

    @Override
    public final void list(String name, String pattern, boolean includeHidden, Vector dirs, Vector files) throws IOException
    {
        // both dirs and files can be null
        File f = resolveFile(name);
        // `File.list` returns null when the path is not a directory or cannot be read, and that
        // case is reported as an `IOException`.
        String[] list = f.list();
        if (list == null)
        {
            throw new IOException("Directory not found: " + name);
        }

        for (int i = 0; i < list.length; i++)
        {
            String fileName = list[i];
            boolean include =
                (!fileName.startsWith(".") || includeHidden) &&
                    StringUtils.matches(fileName, pattern);
            if (include)
            {
                File file = new File(f, fileName);
                // The "/" suffix lets callers append child names directly. With `dirs` null, a
                // directory is still kept out of `files` by the check below.
                if (dirs != null && file.isDirectory())
                {
                    dirs.addElement(fileName + "/");
                }
                else
                {
                    if (files != null && !file.isDirectory())
                    {
                        files.addElement(fileName);
                    }
                }
            }
        }
    }

    @Override
    public final boolean exists(String key)
    {
        return resolveFile(key).exists();
    }

    @Override
    public final long getAvailableSpace()
    {
        long result;

        try
        {
            // use reflection, the method may be missing in older Java versions
            result = ((Long) File.class.getMethod("getUsableSpace", EmptyReflectionArgs.noParamTypes)
                .invoke(resolveFile("./"), EmptyReflectionArgs.noArgs)).longValue();
        }
        catch (NoSuchMethodException ignore)
        {
            log.warn("available disk space can't be checked in this version of Java");
            result = -1;
        }
        catch (IllegalAccessException ignore)
        {
            log.warn("available disk space can't be checked in this version of Java");
            result = -1;
        }
        catch (InvocationTargetException ignore)
        {
            log.warn("available disk space can't be checked in this version of Java");
            result = -1;
        }

        return result;
    }

    @Override
    public final boolean isDirectory(String name)
    {
        return resolveFile(name).isDirectory();
    }

    @Override
    protected final long fileLength(String keyName)
    {
        // `File.length` returns 0 for a missing file, so `totalSize` and `deleteFile` see 0 rather
        // than an error.
        return resolveFile(keyName).length();
    }

    @Override
    public final synchronized InputStream openInputStream(String name) throws IOException
    {
        File f = resolveFile(name);
        return streamCache.open(f);
    }

    @Override
    public final OutputStream openOutputStream(String name) throws IOException
    {
        File newFile = resolveFile(name);
        // Parent directories are created first so that opening a new nested file does not fail.
        createDirectories(newFile.getParent());

        streamCache.remove(newFile);
        return new FileOutputStream(newFile);
    }

    @Override
    public final OutputStream openAppendStream(String name) throws IOException
    {
        File file = resolveFile(name);

        streamCache.remove(file);

        return new FileOutputStream(file.getAbsolutePath(), true);
    }

    @Override
    protected final void finalize()
    {
        streamCache.evictIdle(null, -1);
        streamCache.streams.clear();
    }

    @Override
    public final long deleteFile(String name) throws IOException
    {
        File file = resolveFile(name);

        streamCache.remove(file);

        // The length is read before deletion, because afterwards it would be 0.
        long result = file.length();

        if (!file.delete())
            throw new RuntimeException("failed to delete " + file);

        return result;
    }

    @Override
    public final void deleteTree(String path) throws IOException
    {
        // The order is needed because `File.delete` removes only empty directories: files first,
        // then subdirectories (which recurse back here through `removeDirectories`), then the
        // directory itself. `path` must end with "/" so that the concatenated child names resolve.
        File dir = resolveFile(path);
        streamCache.remove(dir);

        Vector files = new Vector();
        Vector dirs = new Vector();
        list(path, null, true, dirs, files);

        removeFiles(path, files);
        files.removeAllElements();

        removeDirectories(path, dirs);

        File f = resolveFile(path);
        f.delete();
    }

    // aka mkdirs
    public final boolean createDirectories(String path)
    {
        File f = resolveFile(path);
        return f.mkdirs();
    }
}
