/*
 * Keeps reusable CachedFileInputStream instances keyed by absolute path. acquire takes an idle
 * stream out of the table and rewinds it, or opens a new one. The stream's close calls release,
 * which puts it back and then closes idle entries. While a stream is handed out it is absent from
 * the table, so two callers of the same file get separate streams.
 */
package com.app.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class FileCache {

    private final Hashtable entries = new Hashtable();
    private CachedFileInputStream oldest = null;

    public synchronized final InputStream acquire(File file)
            throws IOException {
        String key = file.getAbsolutePath();
        CachedFileInputStream cached = (CachedFileInputStream) entries
                .remove(key);
        // The stream taken out becomes the tracked oldest only when none is tracked yet.
        if (oldest == null) {
            oldest = cached;
        }
        if (cached != null) {
            cached.reset();
        } else {
            cached = new CachedFileInputStream(this, file);
        }
        return cached;
    }

    synchronized void release(CachedFileInputStream stream) {
        String key = stream.file.getAbsolutePath();
        if (!entries.containsKey(key)) {
            entries.put(key, stream);
        }
        // Eviction runs on every release, with a limit of 300000 ms, which is five minutes.
        evictOlderThan(stream, 300000);
    }

    // Closes cached files unused for at least the given time, tracking the
    // oldest remaining one.
    private synchronized void evictOlderThan(
            CachedFileInputStream current, final long lastUsed) {
        Enumeration entries = this.entries.elements();
        // The full scan is skipped while the tracked oldest stream was used more recently than the
        // limit, which keeps most releases cheap.
        if (oldest != null
                && System.currentTimeMillis() - oldest.lastUsed < lastUsed) {
            return;
        }
        oldest = current;
        while (entries.hasMoreElements()) {
            CachedFileInputStream stream = (CachedFileInputStream) entries
                    .nextElement();
            long unused = System.currentTimeMillis() - stream.lastUsed;
            // Entries still within the limit are kept, and the one unused the longest becomes the
            // new oldest.
            if (unused < lastUsed) {
                long oldestLastUsed = System.currentTimeMillis()
                        - oldest.lastUsed;
                if (unused > oldestLastUsed) {
                    oldest = stream;
                }
                continue;
            }
            String key = stream.file.getAbsolutePath();
            this.entries.remove(key);
            try {
                stream.closeFile();
            } catch (Throwable e) {
                /* Close errors are ignored; the eviction is best-effort. */
            }
        }
    }

    public void clear() {
        // A limit of -1 fails every freshness test, so each cached file is closed, and the
        // kept-entry branch that would read oldest is never taken.
        evictOlderThan(null, -1);
        entries.clear();
    }
}
