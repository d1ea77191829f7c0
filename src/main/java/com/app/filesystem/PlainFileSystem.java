/*
 * File system on the local disk under a root directory. resolve turns paths into File objects:
 * relative ones against the root, and absolute ones only when they lie under it. open hands out
 * streams from a per-instance FileCache, so files stay open for reuse. That cache is cleared when
 * the instance is finalized.
 */
package com.app.filesystem;

import com.app.encoding.StringUtils;
import com.app.logging.Logger;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PlainFileSystem extends FileSystem {

    private final FileCache cache = new FileCache();

    static {
        Logger.forTag("com.idevio.filesystem.PlainFileSystem");
    }

    PlainFileSystem(String root) {
        super(root);
    }

    static String toAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    @Override
    public final synchronized InputStream open(String relativePath)
            throws IOException {
        File file = resolve(relativePath);
        return cache.acquire(file);
    }

    @Override
    public void list(String absolutePath, final String pattern,
            final boolean includeHidden, final Vector directories,
            final Vector content) throws IOException {
        // Names starting with '.' are skipped unless includeHidden is set, and only names matching
        // the pattern are kept. Folders go into directories with a trailing slash and files into
        // content. Either vector may be null to leave out that kind.
        File dir = resolve(absolutePath);
        String[] files = dir.list();
        // File.list returns null when the path is not a readable directory, and that case is
        // reported as an IOException.
        if (files == null) {
            throw new IOException("Directory not found: " + absolutePath);
        }
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            if (!fileName.startsWith(".") || includeHidden) {
                if (StringUtils.matches(fileName, pattern)) {
                    File file = new File(dir, fileName);
                    if (directories != null && file.isDirectory()) {
                        directories.addElement(fileName + "/");
                    } else if (content != null && !file.isDirectory()) {
                        content.addElement(fileName);
                    }
                }
            }
        }
    }

    @Override
    public boolean exists(String relativePath) {
        File file = resolve(relativePath);
        return file.exists();
    }

    // Absolute paths must lie below the root; relative ones are resolved against it.
    private File resolve(String absolutePath) {
        File result = new File(absolutePath);
        if (result.isAbsolute()) {
            File testFile = new File(absolutePath);
            if (!testFile.isAbsolute()) {
                testFile = new File(getRoot(), absolutePath);
            }
            String filePath = testFile.getAbsolutePath().replace('\\', '/');
            // The root kept by FileSystems uses forward slashes, so the path is converted the same
            // way before the prefix test.
            if (!filePath.startsWith(getRoot())) {
                throw new IllegalArgumentException(
                        "cannot handle file from different root, file: "
                                + result + ", root: " + getRoot());
            }
        } else {
            result = new File(getRoot(), absolutePath);
        }
        return result;
    }

    @Override
    protected final void finalize() {
        cache.clear();
    }
}
