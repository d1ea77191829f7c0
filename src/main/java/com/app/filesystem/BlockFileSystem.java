/*
 * File system over a plain one in which a file may be stored split into numbered block files
 * inside a folder named "_BLOCKS_" plus the file name. Opening checks for that folder first and
 * streams its blocks in order through BlockInputStream, and otherwise opens the plain file.
 * Listings fold each block folder back into one file entry, so callers see the same names either
 * way.
 */
package com.app.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class BlockFileSystem extends FileSystem {

    private final PlainFileSystem fileSystem;
    private final long blockSize;

    BlockFileSystem(PlainFileSystem fileSystem, long blockSize) {
        super(fileSystem.getRoot());
        this.fileSystem = fileSystem;
        this.blockSize = blockSize;
    }

    @Override
    public boolean exists(String file) {
        boolean result;
        try {
            String blockFile = toBlockPath(file);
            // A file counts as present in either its block form or its plain form.
            result = fileSystem.exists(blockFile) || fileSystem.exists(file);
        } catch (IllegalArgumentException e) {
            // Paths ending in '/' have no block form, so only the plain path is checked.
            result = fileSystem.exists(file);
        }
        return result;
    }

    @Override
    public void list(final String filter, final String pattern,
            final boolean includeHidden, final Vector dirs, final Vector files)
            throws IOException {
        Vector myDirs = dirs == null ? new Vector() : dirs;
        Vector myFiles = files == null ? new Vector() : files;
        fileSystem.list(filter, pattern, includeHidden, myDirs, myFiles);
        // Block directories ("_BLOCKS_<name>/") are reported as plain files
        for (int i = 0; i < myDirs.size(); i++) {
            String dir = myDirs.elementAt(i).toString();
            if (dir.startsWith("_BLOCKS_")) {
                // Cuts off the eight-character prefix and the trailing slash. For example,
                // "_BLOCKS_map.dat/" becomes "map.dat".
                String subFile = dir.substring(8, dir.length() - 1);
                myFiles.addElement(subFile);
                myDirs.removeElementAt(i);
                // Stepping back keeps the next element, which has shifted into this index, from
                // being skipped.
                i--;
            }
        }
    }

    /**
     * For example, "maps/a.bin" gives "maps/_BLOCKS_a.bin/" and "a.bin" gives "_BLOCKS_a.bin/". A
     * path ending in '/' is rejected with IllegalArgumentException, which callers catch.
     */
    private static String toBlockPath(String path) {
        int index = path.lastIndexOf('/') + 1;
        boolean atEnd = index == path.length();
        if (atEnd) {
            throw new IllegalArgumentException("");
        }
        String basePath = index > 0 ? path.substring(0, index) : "";
        return basePath + "_BLOCKS_" + path.substring(index) + "/";
    }

    @Override
    public InputStream open(String fileName) throws IOException {
        try {
            String blockBase = toBlockPath(fileName);
            if (fileSystem.exists(blockBase)) {
                return new BlockInputStream(fileSystem, blockBase, blockSize);
            }
        } catch (IllegalArgumentException e) {
            /* Not usable as a block path; fall back to the plain file. */
        }
        return fileSystem.open(fileName);
    }

    @Override
    public String getRoot() {
        return fileSystem.getRoot();
    }
}
