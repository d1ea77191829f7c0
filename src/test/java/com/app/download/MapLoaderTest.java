package com.app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.app.download.protocol.Connection;
import com.app.download.protocol.ConnectionProvider;
import com.app.download.protocol.ConnectionSource;
import com.app.download.protocol.ProtocolException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MapLoader's branches that the map screens' download does not take: a partition of another
 * version refused, a downloaded one deleted, a file failing its MD5.
 */
public class MapLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String, byte[]> served = new HashMap<>();
    private final Map<String, String> servedMd5 = new HashMap<>();
    private final Events events = new Events();
    private MapLoader loader;

    @After
    public void shutDown() {
        if (loader != null) {
            loader.shutdown(true);
        }
    }

    @Test
    public void refusesAnotherVersionAndDeletesADownloadedPartition() throws Exception {
        serve("se/roads.map", 3000, true);
        serve("se/names.map", 500, true);
        File root = tmp.newFolder();
        loader = new MapLoader(source(), root.getPath(), "hybrid/", 1, events);

        loader.resetToVersion("v1");
        assertEquals("started", events.next());
        TestMap map = new TestMap("se", "v1");
        map.files.put("se/roads.map", 3000L);
        map.files.put("se/names.map", 500L);
        assertThrows(IllegalArgumentException.class,
                () -> loader.download(new PartitionEntry(new TestMap("se", "v2"), map)));

        loader.download(new PartitionEntry(map, map));
        assertEquals("finished", events.next());
        assertTrue(new File(root, "hybrid/se/roads.map").exists());

        loader.deletePartition(map);
        assertEquals("deleted", events.next());
        assertFalse(new File(root, "hybrid/se/roads.map").exists());
        assertFalse(new File(root, "hybrid/partitions/se").exists());
    }

    @Test
    public void fileFailingItsMd5IsDroppedFromCacheAndReported() throws Exception {
        serve("se/roads.map", 2000, false);
        byte[] names = serve("se/names.map", 700, true);
        File root = tmp.newFolder();
        loader = new MapLoader(source(), root.getPath(), "hybrid/", 1, events);
        loader.resetToVersion("v1");
        assertEquals("started", events.next());
        TestMap map = new TestMap("se", "v1");
        map.files.put("se/roads.map", 2000L);
        map.files.put("se/names.map", 700L);

        loader.download(new PartitionEntry(map, map));
        assertEquals("exception 4", events.next());
        assertTrue(events.error.getMessage().contains("MD5 mismatch for se/roads.map"));
        assertFalse(new File(root, "hybrid/se/roads.map").exists());
        assertArrayEquals(names, Files.readAllBytes(new File(root, "hybrid/se/names.map").toPath()));
    }

    private byte[] serve(String name, int size, boolean rightMd5) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        served.put(name, data);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        if (!rightMd5) {
            md5[0] ^= 1;
        }
        servedMd5.put(name, Base64.getEncoder().encodeToString(md5));
        return data;
    }

    private ConnectionSource source() {
        return new ConnectionSource() {
            @Override
            public ConnectionProvider getProvider(String name) {
                return () -> new BytesConnection(served.get(name), servedMd5.get(name));
            }

            @Override
            public ConnectionProvider getDefaultProvider() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static final class BytesConnection implements Connection {
        private final InputStream in;
        private final String md5;

        BytesConnection(byte[] data, String md5) {
            this.in = new ByteArrayInputStream(data);
            this.md5 = md5;
        }

        @Override
        public int getStatus() {
            return 200;
        }

        @Override
        public String getHeaderField(String header) {
            return "Content-MD5".equals(header) ? md5 : null;
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return in.read(buffer, 0, buffer.length);
        }
    }

    /** A map as the download screens hand it over: the partition and its table of files. */
    private static final class TestMap implements Partition, PartitionTable {
        final String id;
        final String version;
        final LinkedHashMap<String, Long> files = new LinkedHashMap<>();

        TestMap(String id, String version) {
            this.id = id;
            this.version = version;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public String getNameAt(int index) {
            return new ArrayList<>(files.keySet()).get(index);
        }

        @Override
        public long getSizeOf(String name) {
            return files.get(name);
        }
    }

    private static final class Events implements DownloadListener {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile Exception error;

        String next() throws InterruptedException {
            String event = queue.poll(20, TimeUnit.SECONDS);
            return event == null ? "timeout" : event;
        }

        @Override
        public void onProgress(long downloaded, long total) {
        }

        @Override
        public void onStarted() {
            queue.add("started");
        }

        @Override
        public void onPartitionsLoaded(PartitionEntry[] results) {
            queue.add("loaded");
        }

        @Override
        public void onDeleted(Partition partition) {
            queue.add("deleted");
        }

        @Override
        public void onException(int code, Exception exception) {
            error = exception;
            queue.add("exception " + code);
        }

        @Override
        public void onHttpError(int code, ProtocolException exception) {
            error = exception;
            queue.add("http error " + code);
        }

        @Override
        public boolean proceedWithDownload(int files, long bytes) {
            return true;
        }

        @Override
        public void onFinished() {
            queue.add("finished");
        }

        @Override
        public void onCancelled() {
            queue.add("cancelled");
        }
    }
}
