/*
 * Defines a file system rooted at a fixed path string, where subclasses supply listing, existence
 * checks, streams and deletion, and final helpers here build bulk removal, recursive size and
 * whole-file text reading on top of them. The helpers build child paths by plain concatenation,
 * `path + name`, so a directory path passed in must already end with a separator. Directory names
 * returned by `list` are joined the same way, so recursion works only when those names carry their
 * own trailing separator.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class AbstractFileSystem
{
    private String root;

    protected AbstractFileSystem(String root)
    {
        this.root = root;
    }

    public String getRoot()
    {
        return root;
    }

    public abstract void rename(String path, String newName) throws IOException;

    /**
     * Adds the matching entry names of directory `path` to `dirs` and `files`. `totalSize` passes
     * a null `pattern` and includes hidden entries.
     */
    public abstract void list(String path, String pattern, boolean includeHidden, Vector dirs, Vector files) throws IOException;

    /**
     * Each name in `dirs` is appended to `path` and the whole subtree is removed through
     * `deleteTree`. For example, `path` "maps/" with entry "old/" deletes "maps/old/".
     */
    public final void removeDirectories(String path, Vector dirs) throws IOException
    {
        for (int i = 0; i < dirs.size(); ++i)
            deleteTree(path + dirs.elementAt(i).toString());
    }

    public abstract boolean exists(String path);

    public abstract long getAvailableSpace();

    public final void removeFiles(String path, Vector files) throws IOException
    {
        for (int i = 0; i < files.size(); ++i)
        {
            String file = files.elementAt(i).toString();
            deleteFile(path + file);
        }
    }

    public abstract boolean isDirectory(String name);

    protected abstract long fileLength(String path) throws IOException;

    public abstract InputStream openInputStream(String name) throws IOException;

    public abstract OutputStream openOutputStream(String name) throws IOException;

    public abstract OutputStream openAppendStream(String name) throws IOException;

    public abstract long deleteFile(String name) throws IOException;

    public abstract void deleteTree(String path) throws IOException;

    /**
     * Returns 0 for a missing name and the file length for a plain file. For a directory it adds
     * the length of each direct file and recurses into each subdirectory. For example, "a/"
     * holding "x" (10 bytes) and "b/" with "y" (5 bytes) gives 10 + 5 = 15.
     */
    public final long totalSize(String name) throws IOException
    {
        long result = 0;

        if (exists(name))
        {
            if (isDirectory(name))
            {
                Vector files = new Vector();
                Vector dirs = new Vector();

                // Hidden entries are included so that they count toward the total.
                list(name, null, true, dirs, files);
                for (int i = 0; i < files.size(); i++)
                {
                    result += fileLength(name + files.elementAt(i));
                }
                files.removeAllElements();
                for (int i = 0; i < dirs.size(); i++)
                {
                    result += totalSize(name + dirs.elementAt(i));
                }
            }
            else
            {
                result = fileLength(name);
            }
        }
        return result;
    }

    /**
     * Copies the stream in 1024-byte chunks until `read` returns -1, then decodes all the bytes at
     * once as UTF-8. The `finally` closes the input even when a read throws.
     */
    public final String readText(String fname) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        InputStream is = openInputStream(fname);
        try
        {
            byte[] buf = new byte[1024];

            while (true)
            {
                int toRead = is.read(buf, 0, buf.length);
                if (toRead < 0)
                    break;

                bos.write(buf, 0, toRead);
            }
        }
        finally
        {
            is.close();
        }

        return new String(bos.toByteArray(), "UTF-8");
    }
}
