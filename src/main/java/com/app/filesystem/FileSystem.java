/*
 * Base for file systems addressed by paths under a root. Subclasses supply listing, existence
 * checks and opening. readText builds on open to return a whole file decoded as UTF-8.
 */
package com.app.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class FileSystem {

    private String root;

    protected FileSystem(String root) {
        this.root = root;
    }

    public String getRoot() {
        return root;
    }

    public final String readText(String path) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        InputStream in = open(path);
        try {
            byte[] buffer = new byte[1024];
            // Reads in 1 KB chunks until read reports the end of input. The stream is closed even
            // when reading fails.
            while (true) {
                int read = in.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                stream.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        byte[] bytes = stream.toByteArray();
        // Decoding waits until all bytes are collected, so a multi-byte character split across
        // chunks still decodes intact.
        String result = new String(bytes, "UTF-8");
        return result;
    }

    public abstract void list(String folder, String pattern,
            boolean includeHidden, Vector directories, Vector content)
            throws IOException;

    public abstract boolean exists(String relativePath);

    public abstract InputStream open(String path) throws IOException;
}
