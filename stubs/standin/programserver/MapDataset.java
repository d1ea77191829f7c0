// One dataset of the offline map as prirotor reads a local dataset (prirotor.TileLoader,
// SimpleTile, CellSolver), built by HybridServlet from the description in maps.json: its root tile
// <dataset>/1.rlib, which every partition shares, and one tile of each partition's items,
// <dataset>/<n>.rlib. The root holds the strings, the schema, the dataset info (coordinates in
// 1/100000 degree, x east, y north, the unit HybridMap.getAddress asks in; the root one level above
// its tiles), its two corners, and its child tiles: their file numbers and the box each covers
// (the subtile info), from which prirotor loads the tiles that a query's box meets. A partition's
// tile holds its strings, its vertices, the arcs between them (points as offsets from the centre
// of its box), the rings of arcs, and one record for each class of items: a class with a "line" is
// a line item (one arc), one with an "area" an area item (one ring); its other values are its
// members, text as strings and numbers as ints.
package standin.programserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapDataset {
    /** Built-in types, by their (negative) type codes. */
    private static final int INT = -1, SHORT = -3, BOOLEAN = -7, ARRAY = -14, STRING = -15, CHILD_TABLE = -23,
            SCHEMA = -24, STRINGREF = -25;
    /** Classes whose index the reader gives a role: vertices, arcs, rings, line and area items. */
    private static final int VERTEX = 1, ARC = 3, RING = 6, LINE_ITEM = 8, AREA_ITEM = 10, SUBTILE_INFO = 24,
            DATASET_INFO = 47;

    private final List<String> strings = new ArrayList<String>();
    /** The schema's columns: name, id, parent, member ends, member name, index, type, kind, constant ends. */
    private final List<Integer> names = new ArrayList<Integer>(), parents = new ArrayList<Integer>(),
            memberEnds = new ArrayList<Integer>(), memberNames = new ArrayList<Integer>(),
            memberIndexes = new ArrayList<Integer>(), memberTypes = new ArrayList<Integer>(),
            memberKinds = new ArrayList<Integer>();
    private final List<int[]> vertices = new ArrayList<int[]>();
    private final List<int[]> arcs = new ArrayList<int[]>();
    private final List<byte[]> records = new ArrayList<byte[]>();
    private final List<Integer> types = new ArrayList<Integer>();
    /** The tile's corners. */
    private final int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE}, max = {Integer.MIN_VALUE, Integer.MIN_VALUE};

    /**
     * The files of a dataset, by name: its root tile and, for each file number, the tile of the
     * classes of items that the description gives.
     */
    static Map<String, byte[]> files(String name, Map<Integer, JSONObject> tiles) throws JSONException {
        // the classes of every tile, each with its geometry ("line" or "area") and members (true
        // for text) in the order first met
        Map<String, Map<String, Boolean>> classes = new TreeMap<String, Map<String, Boolean>>();
        for (JSONObject tile : tiles.values()) {
            for (String className : sorted(tile)) {
                if (!classes.containsKey(className)) {
                    classes.put(className, new LinkedHashMap<String, Boolean>());
                }
                JSONArray features = tile.getJSONArray(className);
                for (int i = 0; i < features.length(); i++) {
                    for (String key : sorted(features.getJSONObject(i))) {
                        if (!classes.get(className).containsKey(key)) {
                            classes.get(className).put(key, features.getJSONObject(i).get(key) instanceof String);
                        }
                    }
                }
            }
        }
        Map<String, byte[]> children = new LinkedHashMap<String, byte[]>();
        List<MapDataset> built = new ArrayList<MapDataset>();
        for (Map.Entry<Integer, JSONObject> tile : tiles.entrySet()) {
            MapDataset child = new MapDataset();
            children.put(name + "/" + tile.getKey() + ".rlib", child.tile(tile.getValue(), classes));
            built.add(child);
        }
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put(name + "/1.rlib", new MapDataset().root(name, classes, new ArrayList<Integer>(tiles.keySet()), built));
        files.putAll(children);
        return files;
    }

    private byte[] root(String name, Map<String, Map<String, Boolean>> classes, List<Integer> numbers,
            List<MapDataset> tiles) {
        // the classes 0 to 47, the same in every dataset (the reader shares them by name)
        declare("XY", 0, new Object[] {"x", INT, 0, "y", INT, 0});
        declare("Vertex", 0, new Object[] {"flag", BOOLEAN, 0, "x", INT, 0, "y", INT, 0});
        declare("XYList", 0, new Object[] {"", ARRAY, 0, "", 0, 0});
        declare("Arc", 0, new Object[] {"from", INT, 0, "to", INT, 0, "points", 2, 0});
        declare("ArcRef", 0, new Object[] {"arc", ARC, 1, "reversed", BOOLEAN, 0});
        declare("ArcRefList", 0, new Object[] {"", ARRAY, 0, "", 4, 0});
        declare("Ring", 0, new Object[] {"arcs", 5, 0});
        declare("PointItem", 0, new Object[] {"vertex", VERTEX, 1});
        declare("LineItem", 0, new Object[] {"arc", ARC, 1, "reversed", BOOLEAN, 0});
        declare("RingRefList", 0, new Object[] {"", ARRAY, 0, "", RING, 1});
        declare("AreaItem", 0, new Object[] {"rings", 9, 0});
        for (int i = 11; i < DATASET_INFO; i++) {
            // the subtile info: each child tile's slot and its box's two corners
            declare(i == SUBTILE_INFO ? "SubtileInfo" : "Class" + i, 0,
                    i == SUBTILE_INFO ? new Object[] {"child", INT, 0, "box", 2, 0} : new Object[] {"v", INT, 0});
        }
        declare("DatasetInfo", 0, new Object[] {"rootLevel", SHORT, 0, "dimension", SHORT, 0,
            "resolutionNumerator", 0, 0, "resolutionDenominator", 0, 0, "longName", STRINGREF, 0,
            "classMaxLevels", 2, 0});
        for (Map.Entry<String, Map<String, Boolean>> c : classes.entrySet()) {
            List<Object> declared = new ArrayList<Object>();
            for (Map.Entry<String, Boolean> member : c.getValue().entrySet()) {
                if (!member.getKey().equals("line") && !member.getKey().equals("area")) {
                    declared.add(member.getKey());
                    declared.add(member.getValue() ? STRINGREF : INT);
                    declared.add(0);
                }
            }
            declare(c.getKey(), c.getValue().containsKey("line") ? LINE_ITEM : AREA_ITEM, declared.toArray());
        }

        int longName = string(name);
        record(DATASET_INFO, BlockWriter.record(new int[] {1}, new int[] {2}, new int[] {1}, new int[] {1},
                new int[] {100000}, new int[] {100000}, new int[] {longName}, new int[] {0}, new int[0], new int[0]));
        int[] slots = new int[tiles.size()], ends = new int[tiles.size()], files = new int[tiles.size()];
        int[] xs = new int[2 * tiles.size()], ys = new int[2 * tiles.size()];
        for (int t = 0; t < tiles.size(); t++) {
            MapDataset tile = tiles.get(t);
            slots[t] = t + 1;
            ends[t] = 2 * t + 2;
            files[t] = numbers.get(t);
            xs[2 * t] = tile.min[0];
            ys[2 * t] = tile.min[1];
            xs[2 * t + 1] = tile.max[0];
            ys[2 * t + 1] = tile.max[1];
            for (int axis = 0; axis < 2; axis++) {
                min[axis] = Math.min(min[axis], tile.min[axis]);
                max[axis] = Math.max(max[axis], tile.max[axis]);
            }
        }
        // the root's vertices are its corners; its children each in a file of its own, from its start
        vertices.add(min);
        vertices.add(max);
        record(VERTEX, vertexRecord());
        record(SUBTILE_INFO, BlockWriter.record(slots, ends, xs, ys));
        record(CHILD_TABLE, BlockWriter.record(files, new int[files.length]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // dataset header: magic, flags (none: a local dataset), version, revision; then the cluster
        out.writeBytes(new BlockWriter().bits(1702257010, 32).bits(0, 32).bits(2, 16).bits(0, 16).toBytes());
        out.writeBytes(cluster());
        return out.toByteArray();
    }

    /** A tile of the items that the description gives, in the dataset's classes. */
    private byte[] tile(JSONObject description, Map<String, Map<String, Boolean>> classes) throws JSONException {
        List<int[][]> items = new ArrayList<int[][]>();
        List<Integer> itemTypes = new ArrayList<Integer>();
        List<Integer> ringArcs = new ArrayList<Integer>();
        int type = DATASET_INFO;
        for (Map.Entry<String, Map<String, Boolean>> c : classes.entrySet()) {
            type++;
            JSONArray features = description.optJSONArray(c.getKey());
            if (features == null) {
                continue;
            }
            boolean line = c.getValue().containsKey("line");
            List<String> members = new ArrayList<String>(c.getValue().keySet());
            members.remove("line");
            members.remove("area");
            // one row per feature: its arc (and direction) or its ring, then its values
            int[][] columns = new int[2 + members.size()][features.length()];
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                JSONArray points = feature.getJSONArray(line ? "line" : "area");
                int first = vertex(points.getJSONArray(0));
                int last = line ? vertex(points.getJSONArray(points.length() - 1)) : first;
                int[] arc = new int[2 + 2 * (points.length() - (line ? 2 : 1))];
                arc[0] = first;
                arc[1] = last;
                for (int p = 1; p < points.length() - (line ? 1 : 0); p++) {
                    int[] xy = xy(points.getJSONArray(p));
                    arc[2 * p] = xy[0];
                    arc[2 * p + 1] = xy[1];
                }
                arcs.add(arc);
                if (line) {
                    columns[0][i] = arcs.size();
                    columns[1][i] = 0;
                } else {
                    ringArcs.add(arcs.size());
                    columns[0][i] = i + 1;
                    columns[1][i] = ringArcs.size();
                }
                for (int m = 0; m < members.size(); m++) {
                    Object value = feature.opt(members.get(m));
                    columns[2 + m][i] = c.getValue().get(members.get(m)) ? string(value == null ? "" : (String) value)
                            : value == null ? 0 : ((Number) value).intValue();
                }
            }
            items.add(columns);
            itemTypes.add(type);
        }

        // the tile's corners, a little outside every point; offsets of arc points from its centre
        int[] centre = new int[2];
        for (int axis = 0; axis < 2; axis++) {
            min[axis] -= 100;
            max[axis] += 100;
            centre[axis] = (min[axis] + max[axis]) / 2;
        }
        record(VERTEX, vertexRecord());
        int[][] arcColumns = new int[3][arcs.size()];
        List<Integer> xs = new ArrayList<Integer>(), ys = new ArrayList<Integer>();
        for (int i = 0; i < arcs.size(); i++) {
            int[] arc = arcs.get(i);
            arcColumns[0][i] = arc[0];
            arcColumns[1][i] = arc[1];
            for (int p = 2; p < arc.length; p += 2) {
                xs.add(arc[p] - centre[0]);
                ys.add(arc[p + 1] - centre[1]);
            }
            arcColumns[2][i] = xs.size();
        }
        record(ARC, BlockWriter.record(arcColumns[0], arcColumns[1], arcColumns[2], ints(xs), ints(ys)));
        if (!ringArcs.isEmpty()) {
            int[] ends = new int[ringArcs.size()];
            for (int i = 0; i < ends.length; i++) {
                ends[i] = i + 1;
            }
            record(RING, BlockWriter.record(ends, ints(ringArcs), new int[ends.length]));
        }
        for (int c = 0; c < items.size(); c++) {
            record(itemTypes.get(c), BlockWriter.record(items.get(c)));
        }
        return cluster();
    }

    private byte[] vertexRecord() {
        int[][] columns = new int[3][vertices.size()];
        for (int i = 0; i < vertices.size(); i++) {
            columns[1][i] = vertices.get(i)[0];
            columns[2][i] = vertices.get(i)[1];
        }
        return BlockWriter.record(columns);
    }

    /** The cluster: its header, its table of contents and its records, each a block of its own. */
    private byte[] cluster() {
        // the strings first, then the schema (the root's), then the records in the order made
        StringBuilder chars = new StringBuilder();
        int[] ends = new int[strings.size()];
        for (int i = 0; i < ends.length; i++) {
            chars.append(strings.get(i));
            ends[i] = chars.length();
        }
        int[] text = new int[chars.length()];
        for (int i = 0; i < text.length; i++) {
            text[i] = chars.charAt(i);
        }
        records.add(0, BlockWriter.record(ends, text));
        types.add(0, STRING);
        if (!names.isEmpty()) {
            int[] ids = new int[names.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = i;
            }
            records.add(1, BlockWriter.record(ints(names), ids, ints(parents), ints(memberEnds), ints(memberNames),
                    ints(memberIndexes), ints(memberTypes), ints(memberKinds), new int[names.size()], new int[0]));
            types.add(1, SCHEMA);
        }

        int[] lengths = new int[records.size()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = records.get(i).length;
        }
        byte[] toc = BlockWriter.record(ints(types), lengths);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new BlockWriter().bits(0, 16).bits(toc.length, 16).bits(0, 16).toBytes());
        out.writeBytes(toc);
        for (byte[] record : records) {
            out.writeBytes(record);
        }
        return out.toByteArray();
    }

    /** Adds a class to the schema: name, type and kind (1 a reference) of each member. */
    private void declare(String name, int parent, Object[] members) {
        names.add(string(name));
        parents.add(parent);
        for (int i = 0; i < members.length; i += 3) {
            memberNames.add(string((String) members[i]));
            memberIndexes.add(i / 3);
            memberTypes.add((Integer) members[i + 1]);
            memberKinds.add((Integer) members[i + 2]);
        }
        memberEnds.add(memberNames.size());
    }

    private void record(int type, byte[] record) {
        types.add(type);
        records.add(record);
    }

    /** The 1-based index of the string in the string table. */
    private int string(String s) {
        int index = strings.indexOf(s);
        if (index < 0) {
            strings.add(s);
            index = strings.size() - 1;
        }
        return index + 1;
    }

    /** A [latitude, longitude] pair as x and y, widening the tile's corners. */
    private int[] xy(JSONArray point) throws JSONException {
        int[] xy = {(int) Math.round(point.getDouble(1) * 100000), (int) Math.round(point.getDouble(0) * 100000)};
        for (int axis = 0; axis < 2; axis++) {
            min[axis] = Math.min(min[axis], xy[axis]);
            max[axis] = Math.max(max[axis], xy[axis]);
        }
        return xy;
    }

    /** The 1-based index of a new vertex at the point. */
    private int vertex(JSONArray point) throws JSONException {
        vertices.add(xy(point));
        return vertices.size();
    }

    private static List<String> sorted(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = object.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        return keys;
    }

    private static int[] ints(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
