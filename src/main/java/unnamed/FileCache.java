/*
 * Stores named files under basePath in an AbstractFileSystem and tracks unfinished writes with
 * ".tmp" names, in two modes. With noTempFiles false, opening for write first creates a "name.tmp"
 * marker, data goes to the real name, and commit deletes the marker; while the marker exists,
 * exists(name, false) reports the entry as absent and listEntries hides it. With noTempFiles true,
 * data is written to "name.tmp" and commit renames it to the final name. Most public methods
 * synchronize on the instance; exists and openOutput do not.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FileCache
{
    public AbstractFileSystem fileSystem;
    public String basePath;
    private boolean noTempFiles;

    private FileCache()
    {
    }

    public FileCache(AbstractFileSystem fileSystem, String base, boolean noTempFiles)
    {
        this.fileSystem = fileSystem;
        // The base is normalized to end in '/', so "cache" becomes "cache/" and buildPath("a",
        // true) gives "cache/a.tmp".
        this.basePath = base.endsWith("/") ? base : (base + "/");
        this.noTempFiles = noTempFiles;
    }

    public static void writeString(OutputStream out, String s) throws IOException
    {
        try
        {
            // This uses the platform default charset. The stream is closed even when the write
            // fails, so callers hand over ownership of out.
            out.write(s.getBytes());
        }
        finally
        {
            out.close();
        }
    }

    // Writes a test file and tries to rename it; false if any step fails.
    public static boolean supportsRename(AbstractFileSystem fs, String basePath)
    {
        boolean ok = false;
        try
        {
            // The test file is written first. If the rename throws, false is returned, but the
            // finally block still tries to delete the renamed name. A failing write or delete
            // lands in the outer catch, which also yields false.
            writeString(fs.openOutputStream(basePath + "__before_rename_test__"), "test");
            try
            {
                fs.rename(basePath + "__before_rename_test__", "__after_rename_test__");
            }
            catch (Exception e)
            {
                return ok;
            }
            finally
            {
                fs.deleteFile(basePath + "__after_rename_test__");
            }
            ok = true;
        }
        catch (Exception e) {}

        return ok;
    }

    private String buildPath(String fileName, boolean tmp)
    {
        return basePath + fileName + (tmp ? ".tmp" : "");
    }

    private void createMarker(String fileName) throws IOException
    {
        // The marker content is never read; only its presence matters.
        String path = buildPath(fileName, true);
        writeString(fileSystem.openOutputStream(path), "temporary marker file for file systems that don't support file renaming");
    }

    public final synchronized String readVersion() throws IOException
    {
        String version = "";
        String path = basePath + "version";
        // Without a version file the result is "".
        if (fileSystem.exists(path))
        {
            version = fileSystem.readText(path);
        }
        return version;
    }

    public final synchronized Vector listEntries(String prefix) throws IOException
    {
        Vector entries = new Vector();
        String path = buildPath(prefix, false);
        if (fileSystem.exists(path))
        {
            // Entries are gathered through the directory-list argument of list, with fileList
            // passed as null.
            fileSystem.list(path, null, false, null, entries);
            if (!noTempFiles)
            {
                // In marker mode, an entry with a "name.tmp" sibling is dropped because it is
                // unfinished. The .tmp entries themselves stay in the result.
                for (int i = 0; i < entries.size(); i++)
                {
                    String entry = (String) entries.elementAt(i);
                    if (entries.contains(entry + ".tmp"))
                    {
                        entries.removeElementAt(i);
                        i--;
                    }
                }
            }
        }
        return entries;
    }

    public final synchronized void remove(String fileName, boolean temp) throws IOException
    {
        String path = buildPath(fileName, temp);
        if (fileSystem.exists(path))
        {
            DownloadSession.logInfo("deleting " + path);
            fileSystem.deleteFile(path);
        }
        // In marker mode the data lives under the real name, so removing the temp form also
        // deletes the real file.
        if (temp && !noTempFiles)
        {
            path = buildPath(fileName, false);
            if (fileSystem.exists(path))
            {
                DownloadSession.logInfo("deleting " + path);
                fileSystem.deleteFile(path);
            }
        }
    }

    public final synchronized long getSize(String fileName) throws IOException
    {
        long size = -1;
        // exists(name, true) checks the .tmp path in either mode. The size is then read from the
        // file holding the data: the real name in marker mode, or the .tmp in rename mode. The
        // result is -1 when neither is found.
        if (exists(fileName, true))
        {
            String path = buildPath(fileName, noTempFiles);
            size = fileSystem.totalSize(path);
        }
        else if (exists(fileName, false))
        {
            String path = buildPath(fileName, false);
            size = fileSystem.totalSize(path);
        }
        return size;
    }

    public final boolean exists(String name, boolean temp)
    {
        boolean ok = false;
        // In rename mode, or for an explicit temp check, only the single path is tested. In marker
        // mode a present marker makes the result false.
        if (noTempFiles || temp)
        {
            String path = buildPath(name, temp);
            ok = fileSystem.exists(path);
        }
        else
        {
            String path = buildPath(name, true);
            if (!fileSystem.exists(path))
            {
                path = buildPath(name, false);
                ok = fileSystem.exists(path);
            }
        }
        return ok;
    }

    public final synchronized boolean removeAll(String fileName)
    {
        boolean ok = true;

        // Both removals are attempted even if the first fails; any IOException turns the result
        // false.
        try
        {
            this.remove(fileName, true);
        }
        catch (IOException e)
        {
            ok = false;
        }

        try
        {
            this.remove(fileName, false);
        }
        catch (IOException e)
        {
            ok = false;
        }

        return ok;
    }

    public final synchronized InputStream openInput(String fileName) throws IOException
    {
        String path = buildPath(fileName, false);
        return fileSystem.openInputStream(path);
    }

    public final synchronized String readString(String fileName) throws IOException
    {
        String path = buildPath(fileName, false);
        // In rename mode this falls back to the unfinished .tmp copy; in marker mode both paths
        // are the same real name.
        String fallbackPath = buildPath(fileName, noTempFiles);
        return fileSystem.exists(path) ? fileSystem.readText(path) : fileSystem.readText(fallbackPath);
    }

    public final OutputStream openOutput(String fileName) throws IOException
    {
        if (!noTempFiles)
        {
            createMarker(fileName);
        }
        String path = buildPath(fileName, noTempFiles);
        return fileSystem.openOutputStream(path);
    }

    public final synchronized OutputStream openAppend(String fileName) throws IOException
    {
        if (!noTempFiles)
        {
            createMarker(fileName);
        }
        String path = buildPath(fileName, noTempFiles);
        return fileSystem.openAppendStream(path);
    }

    public final synchronized void commit(String fileName) throws IOException
    {
        if (noTempFiles)
        {
            // Only the last path segment is passed as the rename target, so "partitions/p1" gives
            // "p1".
            String shortName = fileName.substring(fileName.lastIndexOf('/') + 1);
            String tmp = buildPath(fileName, true);
            fileSystem.rename(tmp, shortName);
        }
        else
        {
            String tmp = buildPath(fileName, true);
            fileSystem.deleteFile(tmp);
        }
    }
}
