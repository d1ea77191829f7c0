package prirotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.programserver.BlockWriter;
import unnamed.FileSystemFactory;

/**
 * A small local database written here and read the way the map layers read it: open the
 * database, open a dataset, query a class in a box and walk its items; and a route header and
 * part read from their blocks.
 */
public class DatasetReadingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String[] STRINGS = {
        "Info", "v", "Coord", "flag", "x", "y", "C2", "Child", "C4", "C5", "Area", "Poi", "pos", "name",
        "Cafe", "Bank"
    };

    /** The root tile "1.rlib" of dataset "roads": two points of interest in a 1000 by 1000 tile. */
    private static byte[] rootTile(int magic) {
        StringBuilder chars = new StringBuilder();
        int[] ends = new int[STRINGS.length];
        for (int i = 0; i < STRINGS.length; i++) {
            chars.append(STRINGS[i]);
            ends[i] = chars.length();
        }
        int[] text = new int[chars.length()];
        for (int i = 0; i < text.length; i++) {
            text[i] = chars.charAt(i);
        }
        byte[][] records = {
            BlockWriter.record(ends, text),
            // classes 0-7: name, id, parent, members {name, index, type, kind}, constants; strings
            // are 1-based; 1 (Coord) holds the vertices and 7 (Poi) a vertex reference and a name
            BlockWriter.record(new int[] {1, 3, 7, 8, 9, 10, 11, 12}, new int[] {0, 1, 2, 3, 4, 5, 6, 7},
                new int[8], new int[] {1, 4, 5, 6, 7, 8, 9, 11},
                new int[] {2, 4, 5, 6, 2, 2, 2, 2, 2, 13, 14}, new int[] {0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 1},
                new int[] {-1, -7, -1, -1, -1, -1, -1, -1, -1, -1, -25}, new int[11], new int[8], new int[0]),
            // the last two vertices are the tile's corners
            BlockWriter.record(new int[4], new int[] {150, 300, 0, 1000}, new int[] {250, 120, 0, 1000}),
            BlockWriter.record(new int[] {1, 2}, new int[] {15, 16}),
        };
        int[] lengths = new int[records.length];
        for (int i = 0; i < records.length; i++) {
            lengths[i] = records[i].length;
        }
        byte[] toc = BlockWriter.record(new int[] {-15, -24, 1, 7}, lengths);
        // dataset header (magic, flags, version, revision), then the root cluster's header, table
        // of contents and records, each its own block
        byte[] file = concat(new BlockWriter().bits(magic, 32).bits(0, 32).bits(2, 16).bits(0, 16).toBytes(),
                new BlockWriter().bits(0, 16).bits(toc.length, 16).bits(0, 16).toBytes());
        file = concat(file, toc);
        for (byte[] record : records) {
            file = concat(file, record);
        }
        return file;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private String database(String name, byte[] root) throws IOException {
        File dir = new File(folder.newFolder(name), "roads");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "1.rlib"));
        out.write(root);
        out.close();
        return dir.getParent();
    }

    /** Walks the items of the iterator: x, y and name of each. */
    private static String walk(DatasetIterator items) throws RouteException {
        StringBuilder found = new StringBuilder();
        GeoCursor cursor = items.getCursor();
        int[] point = new int[2];
        while (items.advance(cursor)) {
            cursor.fillCoordinates(point);
            found.append(point[0]).append(',').append(point[1]).append(' ').append(cursor.getStringAt((short) 1)).append(';');
        }
        return found.toString();
    }

    @Test
    public void readsTheItemsOfAPlainLocalDatasetAndFiltersPassOnlyMatchingOnes() throws Exception {
        ResourceLoader db = ResourceLoader.open(database("filters", rootTile(1702257010)), null);
        assertEquals(1, db.getEntryCount());
        GeoDataset roads = db.openEntry("roads");
        int[] min = {0, 0};
        int[] max = {1000, 1000};
        assertEquals("150,250 Cafe;300,120 Bank;", walk(roads.getIterator("Poi", min, max, 0)));

        AttributeFilter byName = new AttributeFilter(null, "name", 0, "Bank");
        byName.setDelegate(roads.getIterator("Poi", min, max, 0));
        byName.resetAll();
        assertEquals("300,120 Bank;", walk(byName));

        AttributeFilter notIn = new AttributeFilter(null, "name", 8, new String[] {"Bank", "Shop"});
        notIn.setDelegate(roads.getIterator("Poi", min, max, 0));
        assertEquals("150,250 Cafe;", walk(notIn));

        // manhattan distance 7 from (303, 124), 9 needed by neither
        assertEquals("300,120 Bank;", walk(new ProximityFilter(roads.getIterator("Poi", min, max, 0), new int[] {303, 124}, 10)));
        assertEquals("", walk(new ProximityFilter(roads.getIterator("Poi", min, max, 0), new int[] {600, 600}, 10)));
        db.close();
    }

    @Test
    public void refusesAFileThatIsNotADataset() throws Exception {
        ResourceLoader db = ResourceLoader.open(database("bad", rootTile(0x12345678)), null);
        try {
            db.openEntry("roads");
            fail("opened a file with a wrong magic number");
        } catch (IllegalArgumentException expected) {
            assertEquals("Can not open dataset roads. Not a valid RAVE file!", expected.getMessage());
        }
        db.close();
    }

    @Test
    public void aDatabaseOpenedWithASizeLimitFindsAndReadsItsPlainDataset() throws Exception {
        // A size limit ("[64": kilobytes, up to the end of the path) reads through the block store,
        // kept by root; the store is put back after.
        Field field = FileSystemFactory.class.getDeclaredField("blockSizeFileSystems");
        field.setAccessible(true);
        Hashtable stores = (Hashtable) field.get(null);
        Map saved = new HashMap(stores);
        try {
            ResourceLoader db = ResourceLoader.open(database("limited", rootTile(1702257010)) + "[64", null);
            assertEquals(1, db.getEntryCount());
            int[] min = {0, 0};
            int[] max = {1000, 1000};
            assertEquals("150,250 Cafe;300,120 Bank;", walk(db.openEntry("roads").getIterator("Poi", min, max, 0)));
            db.close();
        } finally {
            stores.clear();
            stores.putAll(saved);
        }
    }

    @Test
    public void routeHeaderCountsLevelsAndPartsDecodeNamesAndPoints() {
        // per part: xmin, ymin, xmax, ymax, level, accumulated length and time; the last row holds
        // the totals
        byte[] header = BlockWriter.record(new int[] {0, 10, 20, 0}, new int[] {0, 0, 5, 0},
                new int[] {10, 20, 30, 30}, new int[] {5, 5, 9, 9}, new int[] {0, 0, 1, 0},
                new int[] {100, 250, 400, 400}, new int[] {60, 150, 240, 240});
        Route route = new Route("http://localhost/route", "r1", 0, 0, header);
        // level zero parts are the leading rows of level 0
        assertEquals(2, route.getLevelCount(0));
        assertEquals(1, route.getLevelCount(1));
        assertEquals(150, route.getAccumulatedTime(1));

        RoutePart part = new RoutePart(route, 0);
        assertFalse(part.isLoaded());
        int[] nameEnds = {4, 4, 9};
        int[] nameChars = new int[9];
        for (int i = 0; i < 9; i++) {
            nameChars[i] = "MainOther".charAt(i);
        }
        route.onPartLoaded(part, BlockWriter.record(new int[] {10, 20, 30}, new int[] {5, 6, 7}, new int[] {0, 1, 2},
                new int[] {1, 11, 12}, new int[] {90, 180, 270}, new int[] {0, 90, 180}, nameEnds, nameChars,
                new int[] {0, 1, 2}, new int[] {3, 4, 5}, new int[] {6, 7, 8}));
        assertEquals(3, part.getCount());
        assertEquals("Main", part.getName(0));
        assertEquals("", part.getName(1));
        assertEquals("Other", part.getName(2));
        assertEquals(11, part.getType(1));
        assertEquals(180, part.getStartDirection(1));
        assertArrayEquals(new int[] {3, 4, 5}, part.getXs());
        assertArrayEquals(new int[] {6, 7, 8}, part.getYs());
    }

    @Test
    public void routeHeaderCountsEveryLevelOnePart() {
        // one level zero part, two level one parts, then the totals
        byte[] header = BlockWriter.record(new int[] {0, 10, 20, 0}, new int[] {0, 0, 5, 0},
                new int[] {10, 20, 30, 30}, new int[] {5, 5, 9, 9}, new int[] {0, 1, 1, 0},
                new int[] {100, 250, 400, 400}, new int[] {60, 150, 240, 240});
        Route route = new Route("http://localhost/route", "r1", 0, 0, header);
        assertEquals(1, route.getLevelCount(0));
        assertEquals(2, route.getLevelCount(1));
    }
}
