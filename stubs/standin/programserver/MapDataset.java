// One dataset of the offline map as prirotor reads a local dataset (prirotor.TileLoader,
// SimpleTile, CellSolver): its root tile <dataset>/1.rlib, built by HybridServlet from the
// description in maps.json. The tile holds the strings, the schema, the dataset info (coordinates
// in 1/100000 degree, x east, y north, the unit HybridMap.getAddress asks in), the vertices (the
// tile's two corners last), the arcs between them, the rings of arcs, and one record for each
// class of items: a class with a "line" is a line item (one arc), one with an "area" an area item
// (one ring); its other values are its members, text as strings and numbers as ints.
package standin.programserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapDataset {
    /** Built-in types, by their (negative) type codes. */
    private static final int INT = -1, SHORT = -3, BOOLEAN = -7, ARRAY = -14, STRING = -15, SCHEMA = -24,
            STRINGREF = -25;
    /** Classes whose index the reader gives a role: vertices, arcs, rings, line and area items. */
    private static final int VERTEX = 1, ARC = 3, RING = 6, LINE_ITEM = 8, AREA_ITEM = 10, DATASET_INFO = 47;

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

    /** The root tile of a dataset whose classes of items the description gives. */
    static byte[] rootTile(String name, JSONObject classes) throws JSONException {
        return new MapDataset().build(name, classes);
    }

    private byte[] build(String name, JSONObject classes) throws JSONException {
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
            declare("Class" + i, 0, new Object[] {"v", INT, 0});
        }
        declare("DatasetInfo", 0, new Object[] {"rootLevel", SHORT, 0, "dimension", SHORT, 0,
            "resolutionNumerator", 0, 0, "resolutionDenominator", 0, 0, "longName", STRINGREF, 0,
            "classMaxLevels", 2, 0});

        List<String> classNames = sorted(classes);
        List<int[][]> items = new ArrayList<int[][]>();
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE};
        List<Integer> ringArcs = new ArrayList<Integer>();
        for (String className : classNames) {
            JSONArray features = classes.getJSONArray(className);
            // the members: every value other than the geometry, in the order first met
            List<String> members = new ArrayList<String>();
            List<Boolean> text = new ArrayList<Boolean>();
            boolean line = features.getJSONObject(0).has("line");
            for (int i = 0; i < features.length(); i++) {
                for (String key : sorted(features.getJSONObject(i))) {
                    if (!key.equals("line") && !key.equals("area") && !members.contains(key)) {
                        members.add(key);
                        text.add(features.getJSONObject(i).get(key) instanceof String);
                    }
                }
            }
            Object[] declared = new Object[members.size() * 3];
            for (int m = 0; m < members.size(); m++) {
                declared[3 * m] = members.get(m);
                declared[3 * m + 1] = text.get(m) ? STRINGREF : INT;
                declared[3 * m + 2] = 0;
            }
            declare(className, line ? LINE_ITEM : AREA_ITEM, declared);

            // one row per feature: its arc (and direction) or its ring, then its values
            int[][] columns = new int[2 + members.size()][features.length()];
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                JSONArray points = feature.getJSONArray(line ? "line" : "area");
                int first = vertex(points.getJSONArray(0), min, max);
                int last = line ? vertex(points.getJSONArray(points.length() - 1), min, max) : first;
                int[] arc = new int[2 + 2 * (points.length() - (line ? 2 : 1))];
                arc[0] = first;
                arc[1] = last;
                for (int p = 1; p < points.length() - (line ? 1 : 0); p++) {
                    int[] xy = xy(points.getJSONArray(p), min, max);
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
                    columns[2 + m][i] = text.get(m) ? string(value == null ? "" : (String) value)
                            : value == null ? 0 : ((Number) value).intValue();
                }
            }
            items.add(columns);
        }

        // the tile's corners, a little outside every point; offsets of arc points from its centre
        int[] centre = new int[2];
        for (int axis = 0; axis < 2; axis++) {
            min[axis] -= 100;
            max[axis] += 100;
            centre[axis] = (min[axis] + max[axis]) / 2;
        }
        vertices.add(min);
        vertices.add(max);

        int longName = string(name);
        record(DATASET_INFO, BlockWriter.record(new int[] {0}, new int[] {2}, new int[] {1}, new int[] {1},
                new int[] {100000}, new int[] {100000}, new int[] {longName}, new int[] {0}, new int[0], new int[0]));
        int[][] vertexColumns = new int[3][vertices.size()];
        for (int i = 0; i < vertices.size(); i++) {
            vertexColumns[1][i] = vertices.get(i)[0];
            vertexColumns[2][i] = vertices.get(i)[1];
        }
        record(VERTEX, BlockWriter.record(vertexColumns));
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
        for (int c = 0; c < classNames.size(); c++) {
            record(DATASET_INFO + 1 + c, BlockWriter.record(items.get(c)));
        }

        // the strings first, then the schema, then the records in the order made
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
        int[] ids = new int[names.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        records.add(1, BlockWriter.record(ints(names), ids, ints(parents), ints(memberEnds), ints(memberNames),
                ints(memberIndexes), ints(memberTypes), ints(memberKinds), new int[names.size()], new int[0]));
        types.add(1, SCHEMA);

        int[] lengths = new int[records.size()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = records.get(i).length;
        }
        byte[] toc = BlockWriter.record(ints(types), lengths);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // dataset header: magic, flags (none: a local dataset), version, revision; then the root
        // cluster's header, its table of contents and its records, each a block of its own
        out.writeBytes(new BlockWriter().bits(1702257010, 32).bits(0, 32).bits(2, 16).bits(0, 16).toBytes());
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

    /** A [latitude, longitude] pair as x and y, widening the bounds. */
    private static int[] xy(JSONArray point, int[] min, int[] max) throws JSONException {
        int[] xy = {(int) Math.round(point.getDouble(1) * 100000), (int) Math.round(point.getDouble(0) * 100000)};
        for (int axis = 0; axis < 2; axis++) {
            min[axis] = Math.min(min[axis], xy[axis]);
            max[axis] = Math.max(max[axis], xy[axis]);
        }
        return xy;
    }

    /** The 1-based index of a new vertex at the point. */
    private int vertex(JSONArray point, int[] min, int[] max) throws JSONException {
        vertices.add(xy(point, min, max));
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
