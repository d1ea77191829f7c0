/*
 * Pool of read-only file streams keyed by absolute path, so repeated reads of the same file reuse
 * an open RandomAccessFile. open takes a stream out of the table or creates one. The stream's
 * close() calls release, which puts it back and evicts streams idle for five minutes. remove
 * closes the cached handles for one file, or for every cached path under a directory. All methods
 * synchronize on the cache.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FileStreamCache {
    final Hashtable streams = new Hashtable();

    private CachedFileStream oldest = null;

    public final synchronized InputStream open(File file) throws IOException {
        String absolutePath = file.getAbsolutePath();
        // Taking the stream out on open means the table holds only released streams, so two
        // callers never share one file pointer.
        CachedFileStream cached = (CachedFileStream) streams.remove(absolutePath);
        InputStream stream = cached;
        if (stream != null) {
            try {
                cached.reset();
            } catch (IllegalStateException e) {
                // The file changed since the stream's last use, so the stream is left out of the
                // table and a fresh one is opened.
                streams.remove(absolutePath);
                return open(file);
            }
        } else {
            cached = new CachedFileStream(this, file);
            stream = cached;
        }
        if (oldest == null) {
            oldest = cached;
        }
        return stream;
    }

    final synchronized void release(CachedFileStream cached) {
        String absolutePath = cached.file.getAbsolutePath();
        // If a stream for this path is already back in the table, that one stays there.
        if (!streams.containsKey(absolutePath)) {
            streams.put(absolutePath, cached);
        }
        // 300000 ms is five minutes of idle time.
        evictIdle(cached, 300000L);
    }

    // Closes and drops every cached stream idle for at least maxIdle, remembering the oldest one kept.
    final synchronized void evictIdle(CachedFileStream stream, long maxIdle) {
        Enumeration enumeration = streams.elements();
        // The full scan runs only when the remembered oldest stream has itself been idle for
        // maxIdle, so most releases skip it.
        if (this.oldest != null && CachedFileStream.idleTime(this.oldest) >= maxIdle) {
            // The released stream is the first candidate; the loop replaces it with any kept
            // stream that has been idle longer.
            this.oldest = stream;
            ObjectList expired = new ObjectList();
            while (enumeration.hasMoreElements()) {
                CachedFileStream cached = (CachedFileStream) enumeration.nextElement();
                long idle = CachedFileStream.idleTime(cached);
                if (idle < maxIdle) {
                    if (idle > CachedFileStream.idleTime(this.oldest)) {
                        this.oldest = cached;
                    }
                } else {
                    String absolutePath = cached.file.getAbsolutePath();
                    expired.insert(expired.size, absolutePath);
                    try {
                        cached.closeFile();
                    } catch (Throwable e) {
                    }
                }
            }
            // Paths are collected first and removed only after the loop has finished going through
            // the table.
            for (int i = 0; i < expired.size; i++) {
                streams.remove(expired.elements[i]);
            }
        }
    }

    public final synchronized void remove(File file) throws IOException {
        String absolutePath = file.getAbsolutePath();
        // A plain file closes only its own entry. Any other path is treated as a prefix, and each
        // cached path that starts with it is removed, by recursion for the entries below it.
        if (file.isFile()) {
            CachedFileStream cached = (CachedFileStream) streams.remove(absolutePath);
            if (cached != null) {
                cached.closeFile();
            }
        } else {
            Vector matches = new Vector();
            Enumeration enumeration = streams.keys();
            while (enumeration.hasMoreElements()) {
                String s = (String) enumeration.nextElement();
                if (s.startsWith(absolutePath)) {
                    matches.addElement(s);
                }
            }
            for (int i = 0; i < matches.size(); i++) {
                String s = (String) matches.elementAt(i);
                if (s.equals(absolutePath)) {
                    // the path itself is cached but no longer a file on disk
                    CachedFileStream cached = (CachedFileStream) streams.remove(s);
                    cached.closeFile();
                } else {
                    remove(new File(s));
                }
            }
        }
    }
}
