/*
 * Registry that hands out one shared PlainFileSystem per normalized root path. When a block size
 * is given, it also hands out one BlockFileSystem wrapped around that plain one. Each table is
 * guarded by its own lock, so concurrent callers asking for the same root get the same instance.
 */
package com.app.filesystem;

import java.util.Hashtable;

public final class FileSystems {

    private static final Hashtable fileSystems = new Hashtable();
    private static final Hashtable blockFileSystems = new Hashtable();

    private static PlainFileSystem getPlainFileSystem(String rootPath) {
        synchronized (fileSystems) {
            String absolutePath = PlainFileSystem.toAbsolutePath(rootPath);
            // Backslashes become slashes so both spellings of a root share one key, and a root
            // with no slash at all gets one appended.
            String normalisedPath = absolutePath.replace('\\', '/');
            if (normalisedPath.indexOf('/') == -1) {
                normalisedPath += "/";
            }
            PlainFileSystem result = (PlainFileSystem) fileSystems
                    .get(normalisedPath);
            if (result == null) {
                result = new PlainFileSystem(normalisedPath);
                fileSystems.put(normalisedPath, result);
            }
            return result;
        }
    }

    /**
     * A block size of zero or less selects the plain file system.
     */
    public static FileSystem getFileSystem(String rootPath, long blockSize) {
        if (blockSize > 0) {
            return getBlockFileSystem(getPlainFileSystem(rootPath), blockSize);
        }
        return getPlainFileSystem(rootPath);
    }

    private static BlockFileSystem getBlockFileSystem(
            PlainFileSystem plainFileSystem, long blockSize) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException(
                    "Invalid block size, has to be > 0");
        }
        synchronized (blockFileSystems) {
            // Keyed by the plain file system alone, so the first block size used for a root stays.
            // Later calls with another size get that same instance.
            BlockFileSystem result = (BlockFileSystem) blockFileSystems
                    .get(plainFileSystem);
            if (result == null) {
                result = new BlockFileSystem(plainFileSystem, blockSize);
                blockFileSystems.put(plainFileSystem, result);
            }
            return result;
        }
    }

    public static String getRootPath(String path) {
        int start = path.startsWith("file:///") ? 8 : 0;
        int slash = path.indexOf('/', start) + 1;
        return path.substring(start, slash);
    }
}
