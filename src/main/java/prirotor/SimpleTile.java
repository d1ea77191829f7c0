package prirotor;

import com.app.logging.Logger;

import prirotor.config.Geometry;
import prirotor.config.ObjectList;
import prirotor.a.IntArrayView;

/**
 * Region node for simple tile descriptions. It holds the hierarchical
 * coordinates and links of a tile and the edge points shared with
 * neighbouring tiles.
 */
final class SimpleTile extends RegionNode {
    private static final Logger LOG = Logger.forTag("prirotor.SimpleTile");

    /**
     * Vertex record (type 1) cached by onLoaded; children copy their vertex rows from it in
     * copyParentCoords, and computeBounds and edgePosition read its coordinate columns 1 to
     * dimension.
     */
    private ValueStore coords;
    /**
     * Child-coordinate record (type 3) cached by onLoaded: columns 0 and 1 hold start and end
     * vertex rows, column 2 cumulative point ends, columns 3 onward one point column per
     * dimension. A child's type-14 handling reads it as the parent table.
     */
    private ValueStore childCoords;
    /**
     * Edge record (type 6) cached by onLoaded; children copy from it in copyBoundsRows, and
     * computeBounds derives boundsFlags from its end, arc and reversed columns.
     */
    private ValueStore attrBuffer;
    /**
     * Ring links over child-coordinate rows, filled in onRecordReady for type 14 and followed by
     * copyRows; entry r - 1 names the next row from the same parent row, negative when that row is
     * a back reference. Reset to null by onLoaded.
     */
    private int[] levelIndex;
    /**
     * Ring links over edge rows that come from the same parent row, built in copyBoundsRows and
     * reset to null by onLoaded.
     */
    private int[] levelLinks;
    /**
     * One map per parent record, index-aligned with getParent().records; each sends a 0-based
     * parent row to the 1-based row it became in this tile, 0 meaning not copied.
     */
    private IntList[] nodes;
    /**
     * Per child-coordinate row, 2 * dimension ints: the minimum of each dimension followed by the
     * maximum. Built once by computeBounds.
     */
    private int[] boundsCache;
    /**
     * One byte per edge row; bits 1, 2, 4 and 8 are turned into box sides by getFlagBounds.
     */
    private byte[] boundsFlags;

    /**
     * Border points of this tile, slot i matching treeKeys[i]; filled by buildEdges and
     * addEdgeIndex.
     */
    private PointArray pointTree;
    /**
     * Keys of pointTree's points, ascending and without duplicates; addEdgeIndex keeps this order.
     */
    private int[] treeKeys;
    /**
     * Centre of the tile per dimension, (rangeX[i] + rangeY[i]) / 2; computeBounds adds shifted
     * child values to it and type-14 interpolation uses the parent-to-child difference.
     */
    private int[] nodeValues;

    /**
     * Constructor
     * @param dataset dataset the tile belongs to
     * @param parent parent node
     * @param id identifier for this node
     */
    private SimpleTile(GeoDataset dataset, SimpleTile parent, short id) {
        super(dataset, parent, id);
        new IntList();
        // Sized by the dataset's sample count; onRecordReady allocates it again when the dataset
        // info record arrives.
        nodeValues = new int[dataset.getSampleCount()];
    }

    /**
     * Creates a new root level tile.
     * @return the root tile
     */
    static SimpleTile create(GeoDataset dataset) {
        // A null parent makes the span, sub-tile and copy methods return early, so a root keeps
        // only the records it reads itself.
        return new SimpleTile(dataset, null, (short) 0);
    }

    /**
     * Scans the parent's records by position, because nodes[i] belongs to getParent().records[i];
     * returns the map of the first record with that type code, or null. nodes must exist already,
     * which onRecordRead and onLoaded arrange.
     */
    private IntList findNode(short type) {
        for (int i = 0; i < nodes.length; i++) {
            if (getParent().records[i].getSchema().getTypeCode() == type)
                return nodes[i];
        }
        return null;
    }

    /**
     * Finds the parent row numbers, 1-based, chosen for records of one type. They sit in a type-26
     * record: in sparse mode the parent's, keyed by this tile's index, otherwise the tile's own,
     * keyed by 0. A row matches when column 0 equals the type and column 1 the key, and its
     * column-2 slice becomes the view; with no parent or no match the view is empty.
     */
    private IntArrayView findSpan(short type) {
        if (getParent() == null) return new IntArrayView(null, 0, 0);
        short index;
        ValueStore r;
        if (getLoader().isSparse()) {
            r = getParent().findRecordByType((short) 26);
            index = getIndex();
        } else {
            r = findRecordByType((short) 26);
            index = 0;
        }
        if (r != null) {
            for (short s = 1; s <= r.countFirst(); s++) {
                DataCursor fc = new DataCursor(r, this, (short) 0, s - 1, (short) 0, null);
                if (fc.getShortAt((short) 0) == type && fc.getShortAt((short) 1) == index) {
                    int len = fc.getLengthAt(2);
                    int offs = fc.getStartAt(2);
                    int[] array = (int[]) fc.getValueAt((short) 2);
                    return new IntArrayView(array, offs, len);
                }
            }
        }
        return new IntArrayView(null, 0, 0);
    }

    /**
     * Copies the parent's rows of one record type into this tile in span order and splices in
     * sub-tile rows. Consecutive span values form one run copied by a single copyRows pass per
     * column group: spans 4, 5, 6, 9 give base 3 with length 3, then base 8 with length 1. Nothing
     * happens when the parent has no rows of that type.
     */
    private void buildLevel(short type) {
        if (getParent() == null) {
            return;
        } else {
            ValueStore t = getParent().findRecordByType(type);
            if (t == null || t.countFirst() == 0) return;
            ValueStore r = findRecordByType(type);
            // A missing target record is created with the parent's schema, so its columns line up
            // with the source for copyRows.
            if (r == null) r = addRecord(t.getSchema());
            TypeDescriptor desc = getLoader().getItem(type);

            IntArrayView spans = findSpan(type);
            final int spanCount = spans.getCount();

            int[] counter = new int[1];
            int subIndexColumn;
            DataCursor e;
            int subTileCount;
            boolean append;
            // The schema picks the sub-tile source: subtypes of 10 read type 20 and append a run
            // of values, subtypes of 8 read type 23 and write an int and a boolean, anything else
            // has no sub-tile rows.
            if (r.getSchema().isSubtypeOf((short) 10)) {
                e = findSubTile((short) 20, type, counter);
                subTileCount = counter[0];
                subIndexColumn = 0;
                append = subTileCount != 0;
            } else if (r.getSchema().isSubtypeOf((short) 8)) {
                e = findSubTile((short) 23, type, counter);
                subTileCount = counter[0];
                subIndexColumn = 0;
                append = false;
            } else {
                // Never read, since this branch always leaves subTileCount at 0.
                subIndexColumn = 32767;
                e = null;
                subTileCount = 0;
                append = false;
            }

            if (subTileCount != 0) {
                int subTileIndex = 0;
                for (int spanIndex = 0; spanIndex < spanCount;) {
                    int baseIndex = spans.valueAt(spanIndex) - 1;
                    int cs;
                    // cs is the parent row the next unused sub-tile row attaches to;
                    // Integer.MAX_VALUE once all are used, so no span can match.
                    if (subTileIndex < subTileCount) cs = e.getChild(subTileIndex).getIntAt((short) subIndexColumn);
                    else cs = Integer.MAX_VALUE;

                    int runLength = 1;
                    boolean foundSubTile;
                    if (spans.valueAt(spanIndex) == cs) foundSubTile = true;
                    else {
                        // A run grows while span values stay consecutive and stop short of cs.
                        while (spanIndex + runLength < spanCount && spans.valueAt(spanIndex + runLength) - 1 == baseIndex + runLength && spans.valueAt(spanIndex + runLength) != cs) {
                            runLength++;
                        }
                        // If the run stops because the next consecutive value is cs, that value
                        // joins and ends the run, so the sub-tile row is written right after its
                        // own parent row is copied. A run that starts on cs is just that one row.
                        if (spanIndex + runLength < spanCount && spans.valueAt(spanIndex + runLength) - 1 == baseIndex + runLength && spans.valueAt(spanIndex + runLength) == cs) {
                            runLength++;
                            foundSubTile = true;
                        } else {
                            foundSubTile = false;
                        }
                    }

                    for (int column = 0; column < t.size(); column++) {
                        // copyRows returns the last column of the group it handled, so the
                        // increment moves to the first column of the next group.
                        column = copyRows(t, column, baseIndex, runLength, desc, r);
                    }
                    spanIndex += runLength;

                    if (foundSubTile) {
                        if (append) {
                            // Sibling 1 of the sub-tile row holds its values; fillOffsets returns
                            // the backing array and writes the start offset into sourceStart.
                            DataCursor fc = e.getChild(subTileIndex).getSibling(1);
                            int[] sourceStart = new int[1];
                            int[] sourceValues = fc.fillOffsets(sourceStart);
                            int p = sourceStart[0];

                            int length = fc.getLength();

                            // A new row at index countFirst is opened and grown by length before
                            // its backing array is fetched, so the copy below has room.
                            DataCursor nm = r.newCursor(r.countFirst(), 0, this);
                            nm.shiftBy(length);

                            int[] targetStart = new int[1];
                            int[] targetValues = nm.fillOffsets(targetStart);
                            int q = targetStart[0];

                            for (int i = 0; i < length; i++) {
                                targetValues[i + q] = sourceValues[i + p];
                            }
                        } else {
                            DataCursor fc = e.getChild(subTileIndex).getSibling(1);
                            DataCursor nm = r.newCursor(r.countFirst(), 0, this);
                            nm.getSibling(0).setInt(fc.getIntAt((short) 0));
                            nm.getSibling(1).setBoolean(fc.getBooleanAt((short) 1));
                        }

                        // Advancing only after a match keeps sub-tile rows in step with the span
                        // order they attach to.
                        subTileIndex++;
                    }
                }
            } else {
                // Without sub-tile rows only consecutive runs matter: spans 1, 2, 3, 7 give one
                // copy of three rows and one of a single row.
                for (int spanIndex = 0; spanIndex < spanCount;) {
                    int baseIndex = spans.valueAt(spanIndex) - 1;
                    int runLength = 1;
                    while (spanIndex + runLength < spanCount && spans.valueAt(spanIndex + runLength) - 1 == baseIndex + runLength) {
                        runLength++;
                    }
                    for (int column = 0; column < t.size(); column++) {
                        column = copyRows(t, column, baseIndex, runLength, desc, r);
                    }
                    spanIndex += runLength;
                }
            }
        }
    }

    /**
     * Copies this tile's vertex rows out of the parent's cached coords in span order and records
     * in the type-1 map where each parent row went. For spans 7, 2, parent row 7 becomes row 1 and
     * parent row 2 becomes row 2, so the map holds 6 -> 1 and 1 -> 2. Returns early without a
     * parent, a type-1 map or parent coords.
     */
    private void copyParentCoords() {
        SimpleTile s = (SimpleTile) getParent();
        if (s == null) return;
        IntList list = findNode((short) 1);
        if (list == null) return;
        ValueStore parentCoords = s.coords;
        if (parentCoords == null) return;
        ValueStore r = findRecordByType((short) 1);
        if (r == null) r = addRecord(getLoader().getItem((short) 1));
        // The map is indexed by parent row, so it needs one slot per parent vertex.
        list.setSize(parentCoords.countFirst());

        // A span value of 0 selects no row: it neither counts nor gets a map entry.
        int m = r.countFirst();
        IntArrayView spans = findSpan((short) 1);
        for (int i = 0; i < spans.getCount(); i++) {
            if (spans.valueAt(i) != 0) {
                list.put(spans.valueAt(i) - 1, (i + 1));
                m++;
            }
        }
        // All columns are sized to m before their raw arrays are filled.
        r.setAllCounts(m);

        for (int i = 0; i < getDimension(); i++) {
            // Column 0 holds flags and columns 1 to dimension coordinates, in parent and child
            // alike.
            int[] parentColumn = (int[]) parentCoords.getRawValue(i + 1);
            int[] column = (int[]) r.getRawValue(i + 1);
            for (int j = 0; j < m; j++) {
                column[j] = parentColumn[spans.valueAt(j) - 1];
            }
        }

        boolean[] parentFlags = (boolean[]) parentCoords.getRawValue(0);
        boolean[] flags = (boolean[]) r.getRawValue(0);
        for (int j = 0; j < m; j++) {
            flags[j] = parentFlags[spans.valueAt(j) - 1];
        }
    }

    /**
     * Appends one child-coordinate row to target: columns 0 and 1 get startNode and endNode, each
     * column dim + 3 gets |parentCount| + subCount points. Parent points start at parentOffset in
     * the parent's column dim + 3 and run backwards when parentCount is negative; sub values come
     * from subStore's column dim + 1, and dnodes adds a per-dimension offset to parent values.
     * With no sub values each parent value is averaged with dnode, with no parent values the sub
     * values are copied, otherwise the row is built in passes.
     */
    private void interpolateRows(int parentOffset, int parentCount, ValueStore parentStore, int startNode, int endNode,
                                 int subOffset, int subCount, ValueStore subStore, ValueStore target, int[] dnodes) {
        int endRow = Math.abs(parentCount) + subCount;
        target.appendSlotAll();
        // Read before the cursor grows the row, so startRow is the first point slot of the new
        // row.
        int startRow = target.getCount(3);
        DataCursor cursor = target.newCursor(target.countFirst(), 2, this);
        cursor.shiftBy(endRow);
        ((int[]) target.getValue(0))[target.getCount(0) - 1] = startNode;
        ((int[]) target.getValue(1))[target.getCount(1) - 1] = endNode;

        for (int dim = 0; dim < getDimension(); dim++) {
            int[] parentTable = (int[]) parentStore.getValue(dim + 3);
            int parentEndRow = parentOffset + parentCount;
            int[] subTable = (int[]) subStore.getValue(dim + 1);
            int subEndRow = subOffset + subCount;
            int[] ret = (int[]) target.getValue(dim + 3);
            int dnode = dnodes[dim];

            // Averaging truncates toward zero: parent 7 with dnode 2 gives 4, parent -7 with dnode
            // 2 gives -2.
            if (subEndRow - subOffset == 0) {
                if (parentEndRow < parentOffset) {
                    // A negative parentCount puts parentEndRow before parentOffset, so parent
                    // points are read from high to low index.
                    for (int p = parentOffset, q = startRow; p > parentEndRow; p--, q++) {
                        ret[q] = (parentTable[p] + dnode) / 2;
                    }
                } else {
                    for (int p = parentOffset, q = startRow; p < parentEndRow; p++, q++) {
                        ret[q] = (parentTable[p] + dnode) / 2;
                    }
                }
            } else if (parentEndRow - parentOffset == 0) {
                System.arraycopy(subTable, subOffset, ret, startRow, subEndRow - subOffset);
            } else {
                int splitCount = Math.abs(parentEndRow - parentOffset);
                int tarcount = splitCount + subEndRow - subOffset;
                long subLength = subEndRow - subOffset;
                long splitLength = splitCount;

                // nsteps is the least n of at least 1 with splitLength << n >= total. With 3
                // parent and 4 sub values, 3 << 1 = 6 < 7 and 3 << 2 = 12, so two passes run.
                int nsteps;
                if (splitLength == 0L) {
                    nsteps = 0;
                } else {
                    nsteps = 1;
                    long total = subLength + splitLength;
                    while (splitLength << nsteps < total) {
                        nsteps++;
                    }
                }

                int parentPos = parentOffset;
                int subPos = subOffset;
                int steps = nsteps;
                // binary subdivision: each pass inserts one sub value between two parent values
                while (steps > 0) {
                    // ncount halves tarcount, rounding up, once per pass still to come; extra is
                    // how many sub values this pass splits in and extraStart where its output
                    // begins. With tarcount 7 and splitCount 3, the first of two passes gets
                    // ncount 4, extra 1, extraStart startRow + 3; the last gets ncount 7, extra 3,
                    // extraStart startRow.
                    int ncount = tarcount;
                    for (int s = 0; s < steps - 1; s++) {
                        ncount++;
                        ncount /= 2;
                    }
                    int extra = ncount - splitCount;
                    int midPoint = subPos + extra;
                    int extraStart = startRow + tarcount - splitCount - extra;

                    if (parentEndRow < parentPos) {
                        int w = extraStart;
                        int p = parentPos;
                        for (int e = subPos; e != midPoint; e++) {
                            // Each sub value splits one parent value into a pair that sums to temp
                            // and differs by delta; the parity term keeps the sum exact. For temp
                            // 11 and sub value 3, delta is 7 and the pair is 2 and 9.
                            int temp = parentTable[p] + dnode;
                            int delta = subTable[e] * 2 + Math.abs(temp % 2);
                            ret[w++] = (temp - delta) / 2;
                            ret[w++] = (temp + delta) / 2;
                            p--;
                        }
                        // After the pairs one more parent value is halved in, unless the parent
                        // run is used up.
                        if (p != parentEndRow) {
                            ret[w] = (parentTable[p] + dnode) / 2;
                        }
                    } else {
                        int w = extraStart;
                        int p = parentPos;
                        for (int e = subPos; e != midPoint; e++) {
                            int temp = parentTable[p] + dnode;
                            int delta = subTable[e] * 2 + Math.abs(temp % 2);
                            ret[w++] = (temp - delta) / 2;
                            ret[w++] = (temp + delta) / 2;
                            p++;
                        }
                        if (p != parentEndRow) {
                            ret[w] = (parentTable[p] + dnode) / 2;
                        }
                    }
                    if (steps != nsteps) {
                        for (int i = extraStart; i < startRow + tarcount; i++) {
                            ret[i] <<= 1;
                        }
                    }
                    if (--steps > 0) {
                        // next round works on the values just written
                        parentEndRow = extraStart + splitCount + extra;
                        subPos += extra;
                        splitCount += extra;
                        dnode = 0;
                        parentPos = extraStart;
                        parentTable = ret;
                    }
                }
            }
        }
    }

    /**
     * Copies rows at to at + count - 1 of one column group from source to target and returns the
     * group's last column, which the caller's loop steps past. Link values are 1-based rows of
     * another record and are rewritten through that record's map in nodes; 0 means no link. Type
     * and field codes choose the group: counted signed link lists, a single signed link, an offset
     * table over a link array, an offset table over nested columns, a plain link column or plain
     * values.
     */
    private int copyRows(ValueStore source, int column, int at, int count, TypeDescriptor desc, ValueStore target) {
        if (desc.getMember((short) column).getType().getTypeCode() == 5) {
            // offset column followed by a link column and a direction column
            IntList mapping = findNode(desc.getMember((short) (column + 1)).getTargetType().getTypeCode());
            int[] ends = (int[]) source.getValue(column);
            int base = target.getCount(column);
            target.setCount(column, base + count);
            int linkColumn = column + 1;
            int signColumn = column + 2;
            int[] links = (int[]) source.getValue(linkColumn);
            boolean[] signs = (boolean[]) source.getValue(signColumn);

            for (int c = 0; c < count; c++) {
                // ends is cumulative, so row at + c covers links et to ep - 1; row 0 starts at 0.
                int et = c + at == 0 ? 0 : ends[c + at - 1];
                int ep = ends[c + at];
                int added = 0;
                if (mapping != null && mapping.getSize() != 0) {
                    for (; et < ep; et++) {
                        // Links to parent rows that were not copied map to 0 and are dropped,
                        // which is why the row's end counts only added links.
                        if (links[et] != 0 && mapping.get(links[et] - 1) != 0) {
                            int bg = mapping.get(links[et] - 1);
                            // When levelIndex has an entry for the mapped row, the link is
                            // replaced by the row that entry names; a negative entry flips the
                            // copied sign.
                            if (levelIndex != null && levelIndex.length != 0 && levelIndex[bg - 1] != 0) {
                                bg = levelIndex[bg - 1];
                            }
                            boolean sg = bg < 0;
                            int bga = Math.abs(bg);
                            int first = target.getCount(linkColumn);
                            target.appendSlot(linkColumn);
                            target.setLastInt(linkColumn, bga);
                            target.appendSlot(signColumn);
                            if (sg) target.setLastBoolean(signColumn, !signs[et]);
                            else target.setLastBoolean(signColumn, signs[et]);
                            added++;

                            // expand the chain of links that replace this one
                            if (levelIndex != null && levelIndex.length != 0 && levelIndex[bga - 1] != 0) {
                                // Walks the ring until it is back at bga, appending each row with
                                // its own sign. For the ring 4 -> 5 -> 6 -> 4 reached through row
                                // 6, the link becomes 4, then 5 and 6 follow.
                                int top = levelIndex[bga - 1];
                                while (Math.abs(top) != bga) {
                                    boolean sb = top < 0;
                                    int next = Math.abs(top);
                                    target.appendSlot(linkColumn);
                                    target.setLastInt(linkColumn, next);
                                    target.appendSlot(signColumn);
                                    if (sb) target.setLastBoolean(signColumn, !signs[et]);
                                    else target.setLastBoolean(signColumn, signs[et]);
                                    top = levelIndex[next - 1];
                                    added++;
                                }
                                // A true source sign reverses the run just appended, links and
                                // signs alike, so its rows appear in the opposite order.
                                if (signs[et]) {
                                    int last = target.getCount(linkColumn);
                                    int[] targetLinks = (int[]) target.getValue(linkColumn);
                                    for (int i = first, j = last - 1; i < j; i++, j--) {
                                        int t = targetLinks[i];
                                        targetLinks[i] = targetLinks[j];
                                        targetLinks[j] = t;
                                    }

                                    boolean[] targetSigns = (boolean[]) target.getValue(signColumn);
                                    for (int i = first, j = last - 1; i < j; i++, j--) {
                                        boolean t = targetSigns[i];
                                        targetSigns[i] = targetSigns[j];
                                        targetSigns[j] = t;
                                    }
                                }
                            }
                        }
                    }
                }

                // Target ends stay cumulative: a previous end of 5 with 3 added links gives 8.
                int[] targetEnds = (int[]) target.getValue(column);
                int row = base + c;
                if (base + c != 0) {
                    added += targetEnds[base + c - 1];
                }
                targetEnds[row] = added;
            }
            column = signColumn;
        } else if (desc.getMember((short) column).getType().getTypeCode() == 4) {
            IntList mapping = findNode(desc.getMember((short) column).getTargetType().getTypeCode());
            int base = target.getCount(column);
            target.setCount(column, base + count);
            boolean[] signs = (boolean[]) source.getValue(column + 1);
            int signColumn = column + 1;
            target.setCount(signColumn, base + count);
            boolean[] targetSigns = (boolean[]) target.getValue(signColumn);
            int[] targetLinks = (int[]) target.getValue(column);
            for (int i = 0; i < count; i++) {
                int link = ((int[]) source.getValue(column))[i + at];
                if (link != 0) {
                    link = mapping.get(link - 1);
                }
                targetLinks[base + i] = link;
                targetSigns[base + i] = signs[i + at];
            }
            column = signColumn;
        } else if (desc.getMember((short) column).getFieldCode() == 13 &&
                desc.getArrayLength((short) column) == 1 &&
                desc.getMember((short) (column + 1)).isArray()) { // offset table array
            IntList mapping = findNode(desc.getMember((short) (column + 1)).getTargetType().getTypeCode());
            int[] links = (int[]) source.getValue(column + 1);
            int linkColumn = column + 1;
            // p starts at the end offset of the row before at. Each row's links are mapped, those
            // mapping to 0 are dropped, and the row's new end is the link column's count; a row
            // with links 3, 0, 8 where only 8 is mapped adds one link.
            int p = at == 0 ? 0 : ((int[]) source.getValue(column))[at - 1];
            for (int a = at; a < at + count; a++) {
                int q = ((int[]) source.getValue(column))[a];
                for (; p < q; p++) {
                    int ref = links[p];
                    if (ref != 0 && mapping != null && mapping.getSize() != 0 && mapping.get(ref - 1) != 0) {
                        target.appendSlot(linkColumn);
                        target.setLastInt(linkColumn, mapping.get(ref - 1));
                    }
                }
                target.appendSlot(column);
                target.setLastInt(column, target.getCount(linkColumn));
                p = q;
            }
            column = linkColumn;
        } else if (desc.getMember((short) column).getFieldCode() == 13) {
            // bc nested columns follow the offset column. Rows sp to epr - 1 of each are copied by
            // recursion, then offsets are appended continuing from the target's last end. For
            // source offsets 2, 5, 9 with at 1 and count 2, nested rows 2 to 8 are copied and ends
            // m + 3 and m + 7 appended.
            int bc = desc.getArrayLength((short) column);
            int sp = at == 0 ? 0 : ((int[]) source.getValue(column))[at - 1];
            int epr = ((int[]) source.getValue(column))[at + count - 1];
            // copy the nested columns for the referenced rows
            int w = column;
            while (w + 1 <= column + bc && epr - sp >= 0) {
                w++;
                w = copyRows(source, w, sp, epr - sp, desc, target);
            }

            int q = at == 0 ? 0 : ((int[]) source.getValue(column))[at - 1];
            int m = target.getCount(column) == 0 ? 0 : ((int[]) target.getValue(column))[target.getCount(column) - 1];
            for (int a = at; a < at + count; a++) {
                target.appendSlot(column);
                int p = ((int[]) source.getValue(column))[a];
                m += p - q;
                target.setLastInt(column, m);
                q = p;
            }
            column = w;
        } else if (desc.getMember((short) column).isArray()) {
            // A link column without signs; non-zero links need the map just as for type 4.
            IntList mapping = findNode(desc.getMember((short) column).getTargetType().getTypeCode());
            int base = target.getCount((short) column);
            target.setCount(column, base + count);
            for (int i = 0; i < count; i++) {
                int link = ((int[]) source.getValue(column))[i + at];
                if (link != 0) {
                    link = mapping.get(link - 1);
                }
                ((int[]) target.getValue(column))[base + i] = link;
            }
        } else {
            // arrays of simple values
            int base = target.getCount((short) column);
            // Counts grow by count even if the copy fails; the failure is only logged.
            target.setCount(column, base + count);
            if (count > 0) {
                try {
                    System.arraycopy(source.getValue(column), at, target.getValue(column), base, count);
                } catch (Exception ex) {
                    LOG.error(ex.toString());
                }
            }
        }

        return column;
    }

    /**
     * Builds this tile's edge rows (type 6) from the parent's cached attrBuffer. A first pass
     * records in the type-6 map where each listed parent row goes and, when type-17 sub-tile rows
     * exist, links rows from the same parent row into rings in levelLinks. A second pass copies
     * runs of consecutive parent rows, except that a row matching the next sub-tile row is
     * replaced by that sub-tile row's values and flags.
     */
    private void copyBoundsRows() {
        if (getParent() == null) return;
        ValueStore parentEdges = ((SimpleTile) getParent()).attrBuffer;
        if (parentEdges == null || parentEdges.countFirst() == 0) return;
        ValueStore edges = findRecordByType((short) 6);
        if (edges == null) edges = addRecord(parentEdges.getSchema());
        TypeDescriptor desc = getLoader().getItem((short) 6);

        int[] counter = new int[1];
        // parentType 0 accepts any type-17 row keyed by this tile.
        DataCursor e = findSubTile((short) 17, (short) 0, counter);
        int subTileCount = counter[0];

        IntArrayView spans = findSpan((short) 6);
        final int spanCount = spans.getCount();

        int subTileIndex = 0;

        IntList list = findNode((short) 6);
        // Without a type-6 map a detached list lets the passes run; its entries are not kept in
        // nodes.
        if (list == null) {
            System.out.println("That strange favourite island bug again..");
            list = new IntList();
        }
        list.setSize(parentEdges.countFirst());

        for (int spanIndex = 0; spanIndex < spanCount; spanIndex++) {
            if (subTileCount != 0) {
                int ew = spanIndex + 1;
                // nt is the row the same parent row produced earlier, read before the put below
                // overwrites it.
                int nt = list.get(spans.valueAt(spanIndex) - 1);

                if (levelLinks == null || levelLinks.length == 0) {
                    levelLinks = new int[findSpan((short) 6).getCount()];
                }
                // chain rows that share the same parent row
                if (nt != 0 && levelLinks[nt - 1] != 0) {
                    int next = levelLinks[nt - 1];
                    levelLinks[nt - 1] = ew;
                    levelLinks[ew - 1] = next;
                } else {
                    levelLinks[ew - 1] = ew;
                }
            }
            list.put(spans.valueAt(spanIndex) - 1, (spanIndex + 1));
        }

        for (int spanIndex = 0; spanIndex < spanCount;) {
            int baseIndex = spans.valueAt(spanIndex) - 1;
            int cs;
            if (subTileIndex < subTileCount) cs = e.getChild(subTileIndex).getIntAt((short) 0);
            else cs = Integer.MAX_VALUE;

            int runLength = 1;
            boolean foundSubTile;
            if (spans.valueAt(spanIndex) == cs) foundSubTile = true;
            else {
                while (spanIndex + runLength < spanCount && spans.valueAt(spanIndex + runLength) - 1 == baseIndex + runLength && spans.valueAt(spanIndex + runLength) != cs) {
                    runLength++;
                }
                if (spanIndex + runLength < spanCount && spans.valueAt(spanIndex + runLength) - 1 == baseIndex + runLength && spans.valueAt(spanIndex + runLength) == cs) {
                    runLength++;
                    foundSubTile = true;
                } else {
                    foundSubTile = false;
                }
            }

            // Unlike buildLevel, the matching parent row is not copied but replaced by the
            // sub-tile row, so a run starting on cs copies nothing.
            if (foundSubTile) runLength--;

            if (runLength > 0) {
                for (int column = 0; column < parentEdges.size(); column++) {
                    column = copyRows(parentEdges, column, baseIndex, runLength, desc, edges);
                }
                spanIndex += runLength;
            }

            if (foundSubTile) {
                DataCursor fc = e.getChild(subTileIndex).getSibling(1);
                int[] sourceStart = new int[1];
                int[] sourceValues = fc.fillOffsets(sourceStart);
                int p = sourceStart[0];

                int[] sourceFlagStart = new int[1];
                boolean[] sourceFlags = fc.getBooleanArray(sourceFlagStart);
                int sourceFlagOffset = sourceFlagStart[0];

                int length = fc.getLength();
                // The row is opened in every column before the cursor is grown by the value count.
                edges.appendSlotAll();

                DataCursor nm = edges.newCursor(edges.countFirst(), 0, this);
                nm.shiftBy(length);

                int[] targetStart = new int[1];
                int[] targetValues = nm.fillOffsets(targetStart);
                int q = targetStart[0];

                int[] targetFlagStart = new int[1];
                boolean[] targetFlags = nm.getBooleanArray(targetFlagStart);
                int targetFlagOffset = targetFlagStart[0];

                for (int i = 0; i < length; i++) {
                    targetValues[q + i] = sourceValues[p + i];
                    targetFlags[targetFlagOffset + i] = sourceFlags[sourceFlagOffset + i];
                }

                subTileIndex++;

                // Skips the span the sub-tile row replaced.
                spanIndex++;
            }
        }
    }

    /**
     * Makes sure each record type that desc's array members point to exists here before desc's own
     * record is built, through copyBoundsRows for type 6 and buildLevel otherwise; types already
     * present are left alone.
     */
    private void processInstructions(TypeDescriptor desc) {
        for (int i = 0; i < desc.length(); i++) {
            ServiceMenuItem member = desc.getMember((short) i);
            if (member.isArray()) {
                short type = member.getTargetType().getTypeCode();
                if (findRecordByType(type) == null) {
                    if (type == 6) {
                        copyBoundsRows();
                    } else {
                        buildLevel(type);
                    }
                }
            }
        }
    }

    /**
     * Finds, in the sub-tile record of the given type, the first row whose column 0 equals this
     * tile's key and, when parentType is not 0, whose column 5 equals it; returns a cursor on
     * column 1 of that row with its length in count[0]. As in findSpan the record is the parent's,
     * keyed by getIndex(), in sparse mode and the tile's own, keyed by 0, otherwise. Without a
     * parent count is left unchanged.
     */
    private DataCursor findSubTile(short type, short parentType, int[] count) {
        DataCursor e = null;
        if (getParent() == null) {
            e = null;
        } else {
            short index;
            ValueStore r;
            if (getLoader().isSparse()) {
                r = getParent().findRecordByType(type);
                index = getIndex();
            } else {
                r = findRecordByType(type);
                index = 0;
            }
            if (r != null) {
                for (int row = 0; row < r.countFirst(); row++) {
                    if (r.getShort(row + 1, (short) 0) == index) {
                        if (parentType == 0 || (parentType != 0 && parentType == r.getShort(row + 1, (short) 5))) {
                            e = r.newCursor(row + 1, 1, this);
                            break;
                        }
                    }
                }
            }
            count[0] = (e != null ? e.getLength() : 0);
        }
        return e;
    }

    /**
     * Creates the child tile with the given id.
     * @param n ID of the child to create.
     * @return a newly created child
     */
    @Override
    final Cluster createChild(short n) {
        // The child's class comes from getClassId; only a child on this tile's level takes offset
        // and stride from getRange. Its tile level is one below this one and its centre is the
        // midpoint of the ranges read here: 10 and 21 give 15.
        SimpleTile st = new SimpleTile(getLoader(), this, n);
        st.level = getClassId(n);
        if (st.level == level) {
            int[] bounds = getRange(n);
            st.offset = bounds[0];
            st.stride = bounds[1];
        }
        st.setTileLevel(getTileLevel() - 1);

        int[] rangeX = st.getRangeX();
        int[] rangeY = st.getRangeY();

        int[] nodeValues = st.nodeValues;
        readParentRange(n, rangeX);
        readChildRange(n, rangeY);

        for (int i = 0; i < rangeX.length; i++) {
            nodeValues[i] = (rangeY[i] + rangeX[i]) / 2;
        }

        return st;
    }

    /**
     * Returns the live centre array, not a copy.
     */
    final int[] getOrigin() {
        return nodeValues;
    }

    /**
     * Type codes at or above the loader's next item id count as custom levels, which a child
     * rebuilds from its parent with buildLevel.
     */
    private boolean isCustomLevel(short typeParam) {
        return typeParam >= getLoader().getNextItemId();
    }

    @Override
    final void onRecordRead(int index) {
        // On a child's first record one map per parent record is created. In sparse mode the span
        // record is the parent's, so vertex rows are copied at once; otherwise copying waits for
        // the tile's own type-26 record in onRecordReady.
        if (nodes == null && getParent() != null) {
            nodes = new IntList[getParent().records.length];
            for (int i = 0; i < getParent().records.length; i++) {
                nodes[i] = new IntList();
            }
            if (getLoader().isSparse()) {
                copyParentCoords();
            }
        }
        TypeDescriptor desc = records[index].getSchema();
        short type = desc.getTypeCode();
        switch (type) {
            // Vertices come from copyParentCoords and child coordinates from type-14 handling, so
            // types 1 and 3 need nothing here.
            case 1:
            case 3:
                break;
            case 6:
                copyBoundsRows();
                break;
            default:
                // Referenced levels are built before the custom level itself.
                if (isCustomLevel(type)) {
                    processInstructions(desc);
                    buildLevel(type);
                }
                break;
        }
    }

    @Override
    final void onRecordReady(int index) throws RouteException {
        super.onRecordReady(index);
        short type = records[index].getSchema().getTypeCode();
        if (type == 1) {
            // on a top level tile the ranges are taken from the last two vertices
            if (getParent() == null) {
                int[] rangeX = getRangeX();
                int[] rangeY = getRangeY();
                int[] nodeValues = this.nodeValues;
                ValueStore s = findRecordByType((short) 1);
                // Rows are 1-based, so p - 1 and p are the last two rows; the first gives rangeX,
                // the second rangeY.
                int p = s.countFirst();
                for (int i = 0; i < rangeX.length; i++) {
                    rangeX[i] = s.getInt(p - 1, (short) (i + 1));
                    rangeY[i] = s.getInt(p, (short) (i + 1));
                    nodeValues[i] = (rangeY[i] + rangeX[i]) / 2;
                }
            }
        } else if (type == 14) {
            // missing coordinates are interpolated
            if (findRecordByType((short) 14) != null) {
                // The type-3 record starts empty and interpolateRows appends to it row by row.
                if (findRecordByType((short) 3) == null) {
                    addRecord(getLoader().getItem((short) 3));
                }
                ValueStore offsetTable = findRecordByType((short) 14);
                ValueStore childTable = findRecordByType((short) 3);
                ValueStore parentTable = ((SimpleTile) getParent()).childCoords;

                childTable.ensureCapacityAll(childTable.countFirst() + offsetTable.countFirst());
                int m = childTable.getCount(3);
                // Point capacity: with a single child, the parent's point count plus its row
                // count; otherwise three times the count of the offset table's column 1.
                int rowCapacity = getParent().childCount() == 1
                        ? m + (parentTable.getCount(3) + parentTable.getCount(1))
                        : m + offsetTable.getCount(1) * 3;

                for (int w = 0; w < getDimension(); w++) {
                    childTable.ensureCapacity(w + 3, rowCapacity);
                }

                int[] counter = new int[1];
                DataCursor e = findSubTile((short) 13, (short) 0, counter);
                int subTileCount = counter[0];

                IntList vertexMapping = findNode((short) 1);
                IntArrayView parentSpans = findSpan((short) 3);
                IntList parentMapping = findNode((short) 3);
                // The type-3 map always holds the latest child row made from each parent row,
                // which is how the ring code below finds the row to link after.
                parentMapping.setSize(parentTable.countFirst());

                int childRow = 1;
                int childCount = offsetTable.countFirst();
                int[] parentRowEnds = (int[]) parentTable.getRawValue(2);
                int[] parentStarts = (int[]) parentTable.getRawValue(0);
                int[] parentEnds = (int[]) parentTable.getRawValue(1);
                int[] childRowEnds = (int[]) offsetTable.getRawValue(0);
                // Uses the factor 1 << (getTileLevel() + 1), since + binds tighter than <<; at
                // tile level 2 the factor is 8.
                int[] dnodes = Geometry.scale(Geometry.subtract(((SimpleTile) getParent()).nodeValues, nodeValues),
                        1 << getTileLevel() + 1);

                int currentChildIndex = 0;
                while (childRow <= childCount) {
                    // span is the parent row this child row comes from; subTileSpan that of the
                    // next unused type-13 sub-tile row, or Integer.MAX_VALUE.
                    int span = parentSpans.valueAt(childRow - 1);
                    int subTileSpan;
                    if (currentChildIndex < subTileCount) subTileSpan = e.getChild(currentChildIndex).getIntAt((short) 0);
                    else subTileSpan = Integer.MAX_VALUE;

                    if (span == subTileSpan) {
                        DataCursor sub = e.getChild(currentChildIndex);
                        int step = sub.getIntAt((short) 1);
                        // A sub-tile row takes part of a parent row: it starts step points in,
                        // covers parentCount points, backwards if negative, and names its own end
                        // vertices, mapped to this tile's vertex rows in sparse mode.
                        int parentOffs = (span == 1 ? 0 : parentRowEnds[span - 2]) + step;
                        int parentCount = sub.getIntAt((short) 2);
                        int startNode = sub.getIntAt((short) 3);
                        int endNode = sub.getIntAt((short) 4);
                        if (getLoader().isSparse()) {
                            startNode = vertexMapping.get(startNode - 1);
                            endNode = vertexMapping.get(endNode - 1);
                        }
                        int baseOffs;
                        if (childRow == 1) baseOffs = 0;
                        else baseOffs = ((int[]) offsetTable.getRawValue(0))[childRow - 2];
                        interpolateRows(parentOffs, parentCount, parentTable, startNode, endNode, baseOffs,
                                ((int[]) offsetTable.getRawValue(0))[childRow - 1] - baseOffs, offsetTable, childTable, dnodes);

                        int resolvedMapping = parentMapping.get(span - 1);
                        // Marks a child row that runs backwards, or an empty one with step 1.
                        boolean backReference = parentCount < 0 || (parentCount == 0 && step == 1);

                        if (levelIndex == null || levelIndex.length == 0) {
                            levelIndex = new int[findSpan((short) 3).getCount()];
                        }
                        // chain the children of one parent row; negative entries run backwards
                        if (resolvedMapping != 0) {
                            // The new row goes after the latest row of the same parent row and
                            // takes over its old successor, so rows 4, 5, 6 from one parent row
                            // form 4 -> 5 -> 6 -> 4.
                            int link = levelIndex[resolvedMapping - 1];
                            levelIndex[resolvedMapping - 1] = backReference ? -childRow : childRow;
                            levelIndex[childRow - 1] = link;
                        } else {
                            levelIndex[childRow - 1] = backReference ? -childRow : childRow;
                        }
                        parentMapping.put(span - 1, childRow);
                        childRow++;
                        currentChildIndex++;
                        continue;
                    }

                    // Child rows up to the next sub-tile span each take a whole parent row, end
                    // vertices mapped through the type-1 map, and get no ring entry. On a matching
                    // span the loop breaks and the outer loop handles that row.
                    for (; childRow <= childCount; childRow++) {
                        int rowSpan = parentSpans.valueAt(childRow - 1);
                        if (rowSpan == subTileSpan) {
                            break;
                        }
                        int parentRowOffset;
                        if (rowSpan == 1) parentRowOffset = 0;
                        else parentRowOffset = parentRowEnds[rowSpan - 2];
                        int parentRowSize = parentRowEnds[rowSpan - 1] - parentRowOffset;

                        int childRowOffset;
                        if (childRow == 1) childRowOffset = 0;
                        else childRowOffset = childRowEnds[childRow - 2];
                        int childRowSize = childRowEnds[childRow - 1] - childRowOffset;

                        interpolateRows(parentRowOffset, parentRowSize, parentTable,
                                vertexMapping.get(parentStarts[rowSpan - 1] - 1),
                                vertexMapping.get(parentEnds[rowSpan - 1] - 1),
                                childRowOffset, childRowSize, offsetTable, childTable, dnodes);

                        parentMapping.put(rowSpan - 1, childRow);
                    }
                }
                offsetTable.release();
            }
        } else if (type == getLoader().datasetInfoId) {
            nodeValues = new int[getLoader().getSampleCount()];
        } else if (type == 26 && !getLoader().isSparse()) {
            // The span record is this tile's own and complete only now, so vertex copying runs
            // here.
            copyParentCoords();
        }
    }

    @Override
    final void onLoaded() {
        super.onLoaded();
        // A child that received no record of some custom level still builds it, with its
        // referenced levels, from the parent.
        if (getParent() != null) {
            if (nodes == null || nodes.length == 0) {
                nodes = new IntList[getParent().records.length];
            }
            for (int i = 0; i < getParent().records.length; i++) {
                ValueStore r = getParent().records[i];
                short type = r.getSchema().getTypeCode();
                if (isCustomLevel(type) && findRecordByType(type) == null) {
                    processInstructions(r.getSchema());
                    buildLevel(type);
                }
            }
        }

        // Caches the records children and computeBounds read; the rings are only needed while
        // records are read and are dropped.
        coords = findRecordByType((short) 1);
        childCoords = findRecordByType((short) 3);
        attrBuffer = findRecordByType((short) 6);
        levelIndex = null;
        levelLinks = null;

        if (!getLoader().isSparse()) {
            for (int i = 0; i < records.length; i++) {
                if (records[i] != null) {
                    short t = records[i].getSchema().getTypeCode();
                    if (t == 15 ||
                            t == 21 ||
                            t == 18) {
                        records[i].release();
                    }
                }
            }
        }
    }

    final ValueStore getCoords() {
        return coords;
    }

    final ValueStore getChildCoords() {
        return childCoords;
    }

    /**
     * Copies columns 1 to dimension at the cursor into parentCoords; column 0 is skipped.
     */
    final void readCoords(DataCursor fc, int[] parentCoords) {
        for (short i = 0; i < getDimension(); i += 1) {
            parentCoords[i] = fc.getIntAt((short) (i + 1));
        }
    }

    /**
     * Builds boundsCache and boundsFlags once, under the tile's lock, checking again inside
     * because another thread may have built them meanwhile. Needs coords as well as childCoords.
     * Each child-coordinate row's box starts from its two end vertices and grows to take in every
     * interior point.
     */
    final void computeBounds() {
        if (childCoords != null && boundsCache == null) {
            synchronized (this) {
                if (boundsCache == null) {
                    final int dm = getDimension();
                    final int stride = dm * 2;

                    int[] bc = new int[childCoords.countFirst() * stride];

                    int[] starts = (int[]) childCoords.getValue(0);
                    int[] ends = (int[]) childCoords.getValue(1);
                    int[] rowEnds = (int[]) childCoords.getValue(2);
                    int[][] childValues = new int[getDimension()][];
                    int[][] parentValues = new int[getDimension()][];
                    for (int dim = 0; dim < dm; dim++) {
                        childValues[dim] = (int[]) childCoords.getValue(dim + 3);
                        parentValues[dim] = (int[]) coords.getValue(dim + 1);
                    }

                    final int level = getTileLevel();

                    for (int it = 0; it < childCoords.countFirst(); it++) {
                        int n = it + 1;
                        // Row n occupies stride ints from (n - 1) * stride; with two dimensions
                        // row 3 has minimums at 8 and 9 and maximums at 10 and 11.
                        int raw = (n - 1) * stride;
                        int other = raw + dm;
                        int startNode = starts[n - 1];
                        int endNode = ends[n - 1];

                        for (int dim = 0; dim < dm; dim++) {
                            bc[raw + dim] = Math.min(parentValues[dim][startNode - 1], parentValues[dim][endNode - 1]);
                            bc[other + dim] = Math.max(parentValues[dim][startNode - 1], parentValues[dim][endNode - 1]);
                        }

                        // rowEnds is cumulative, so row it holds points rowEnds[it - 1] to
                        // rowEnds[it] - 1.
                        int offset = it == 0 ? 0 : rowEnds[it - 1];
                        int count = rowEnds[it];

                        for (int pos = offset; pos < count; pos++) {
                            for (int dim = 0; dim < dm; dim++) {
                                // Values are shifted right by the tile level, rounding toward
                                // minus infinity, and added to the centre: centre 100, value 24,
                                // level 3 give 103; value -3 gives 99.
                                int coord = nodeValues[dim] + (childValues[dim][pos] >> level);
                                if (coord < bc[raw + dim]) bc[raw + dim] = coord;
                                if (coord > bc[other + dim]) bc[other + dim] = coord;
                            }
                        }
                    }

                    if (attrBuffer != null && boundsFlags == null) {
                        boundsFlags = new byte[attrBuffer.countFirst()];

                        int[] edgeEnds = (int[]) attrBuffer.getValue(0);
                        int[] arcs = (int[]) attrBuffer.getValue(1);
                        boolean[] reversed = (boolean[]) attrBuffer.getValue(2);
                        for (int a = 0; a < attrBuffer.countFirst(); a++) {
                            int ap = a == 0 ? 0 : edgeEnds[a - 1];
                            int bp = edgeEnds[a];

                            // An edge row without arcs gets all four bits.
                            if (bp - ap == 0) {
                                boundsFlags[a] = 15;
                            } else {
                                boundsFlags[a] = 0;
                                int firstNode = 0;
                                int previousEnd = 0;
                                // gaps between consecutive arcs run along the tile border
                                for (int k = ap; k < bp; k++) {
                                    // Arcs are oriented by their reversed flag; a mask is added
                                    // wherever an arc does not start where the previous one ended,
                                    // and firstNode keeps the first arc's start.
                                    int arcIndex = arcs[k];
                                    int from = starts[arcIndex - 1];
                                    int to = ends[arcIndex - 1];
                                    if (reversed[k]) {
                                        int swap = from;
                                        from = to;
                                        to = swap;
                                    }
                                    if (from != previousEnd && previousEnd != 0) {
                                        boundsFlags[a] |= EdgeUtil.edgeMask(this, previousEnd, from);
                                    }
                                    if (k != ap) {
                                        from = firstNode;
                                    }
                                    previousEnd = to;
                                    firstNode = from;
                                }
                                // Closes the loop from the last arc's end back to the first arc's
                                // start.
                                if (firstNode != previousEnd) {
                                    boundsFlags[a] |= EdgeUtil.edgeMask(this, previousEnd, firstNode);
                                }
                            }
                        }
                    }

                    // Set only after all the work above, so later calls stop at the first check.
                    boundsCache = bc;
                }
            }
        }
    }

    /**
     * p is 1-based; copies row p's box. computeBounds must have run.
     */
    final void getBoundsAt(int p, int[] bmin, int[] bmax) {
        int dim = getDimension();
        int di = (p - 1) * (dim * 2);
        int max = di + dim;
        for (int i = 0; i < dim; i++) {
            bmin[i] = boundsCache[di + i];
            bmax[i] = boundsCache[max + i];
        }
    }

    /**
     * Widens bmin and bmax to include row p's box.
     */
    final void mergeBoundsAt(int p, int[] bmin, int[] bmax) {
        int dim = getDimension();
        int di = (p - 1) * (dim * 2);
        int max = di + dim;
        for (int i = 0; i < dim; i++) {
            if (boundsCache[di + i] < bmin[i]) bmin[i] = boundsCache[di + i];
            if (boundsCache[max + i] > bmax[i]) bmax[i] = boundsCache[max + i];
        }
    }

    /**
     * Each bit moves two sides of the box onto the tile's range; with all four bits, as for an
     * edge row without arcs, the box becomes rangeX to rangeY in both dimensions.
     */
    final void getFlagBounds(int p, int[] bmin, int[] bmax) {
        byte bits = boundsFlags[p - 1];
        if (bits != 0) {
            if ((bits & 1) != 0) {
                bmax[0] = getRangeY()[0];
                bmin[1] = getRangeX()[1];
            }
            if ((bits & 2) != 0) {
                bmax[0] = getRangeY()[0];
                bmax[1] = getRangeY()[1];
            }
            if ((bits & 4) != 0) {
                bmin[0] = getRangeX()[0];
                bmax[1] = getRangeY()[1];
            }
            if ((bits & 8) != 0) {
                bmin[0] = getRangeX()[0];
                bmin[1] = getRangeX()[1];
            }
        }
    }

    /**
     * Adds point (k, l) under its key from EdgeUtil.edgeIndex, keeping treeKeys ascending; an
     * existing key changes nothing. The slot is found by linear search and every insert builds a
     * key array one longer, so a key above all others lands at the end.
     */
    private final void addEdgeIndex(int k, int l) {
        int v = EdgeUtil.edgeIndex(k, l, rangeX, rangeY);
        final int length = treeKeys.length;
        // find position of key
        int pos = 0;
        while (true) {
            if (pos >= length) {
                pos = length;
                break;
            }
            if (v == treeKeys[pos]) {
                return;
            }
            if (v < treeKeys[pos]) {
                break;
            }
            pos++;
        }

        // allocate a new slot
        pointTree.addSlot();

        // create an array of new size
        int[] b = new int[length + 1];

        // copy before insert point
        if (pos != 0) {
            System.arraycopy(treeKeys, 0, b, 0, pos);
        }

        // copy after insert point as well
        if (pos != length) {
            // Existing points from pos onward move up one slot to make room at pos.
            pointTree.copyRangeFrom(pointTree, pos, length - pos, pos + 1);
            System.arraycopy(treeKeys, pos, b, pos + 1, length - pos);
        }

        // now set the key and tree node
        pointTree.setX(pos, k);
        pointTree.setY(pos, l);

        // The key takes the same slot as its point, keeping both arrays aligned.
        treeKeys = b;
        treeKeys[pos] = v;
    }

    /**
     * Descends from an ancestor to the tiles at maxLevel touching a border line of source. fwd
     * true means a line along dimension 0 at dimension-1 value shift, false a line along dimension
     * 1 at dimension-0 value shift; hasProperty picks whether a child's low side (rangeX) or high
     * side (rangeY) must lie on it. At maxLevel each tile takes the segment ends strictly inside
     * its side, and source takes this tile's side ends strictly inside its own.
     */
    private void propagateEdge(int maxLevel, int segmentStart, int segmentEnd, int shift, boolean fwd, boolean hasProperty, SimpleTile source) {
        if (getTileLevel() == maxLevel) {
            if (fwd) {
                if (rangeX[0] < segmentStart && rangeY[0] > segmentStart) {
                    addEdgeIndex(segmentStart, shift);
                }

                if (rangeX[0] < segmentEnd && rangeY[0] > segmentEnd) {
                    addEdgeIndex(segmentEnd, shift);
                }
            } else {
                if (rangeX[1] < segmentStart && rangeY[1] > segmentStart) {
                    addEdgeIndex(shift, segmentStart);
                }

                if (rangeX[1] < segmentEnd && rangeY[1] > segmentEnd) {
                    addEdgeIndex(shift, segmentEnd);
                }
            }

            if (fwd) {
                int sideStart = rangeX[0];
                int sideEnd = rangeY[0];
                if (source.rangeX[0] < sideStart && source.rangeY[0] > sideStart) {
                    source.addEdgeIndex(sideStart, shift);
                }
                if (source.rangeX[0] < sideEnd && source.rangeY[0] > sideEnd) {
                    source.addEdgeIndex(sideEnd, shift);
                }
            } else {
                int sideStart = rangeX[1];
                int sideEnd = rangeY[1];
                if (source.rangeX[1] < sideStart && source.rangeY[1] > sideStart) {
                    source.addEdgeIndex(shift, sideStart);
                }
                if (source.rangeX[1] < sideEnd && source.rangeY[1] > sideEnd) {
                    source.addEdgeIndex(shift, sideEnd);
                }
            }
        } else {
            for (short i = 0; i < childCount(); i++) {
                if (childAt(i) == null) continue;
                SimpleTile t = (SimpleTile) childAt(i);
                if (fwd) {
                    // A child is followed only if its extent along the line overlaps the segment
                    // and its chosen side lies on the line.
                    if (t.rangeX[0] < segmentEnd && t.rangeY[0] > segmentStart &&
                            ((hasProperty && t.rangeX[1] == shift) ||
                                    !hasProperty && t.rangeY[1] == shift)) {
                        t.propagateEdge(maxLevel, segmentStart, segmentEnd, shift, fwd, hasProperty, source);
                    }
                } else {
                    if (t.rangeX[1] < segmentEnd && t.rangeY[1] > segmentStart &&
                            ((hasProperty && t.rangeX[0] == shift) ||
                                    !hasProperty && t.rangeY[0] == shift)) {
                        t.propagateEdge(maxLevel, segmentStart, segmentEnd, shift, fwd, hasProperty, source);
                    }
                }
            }
        }
    }

    /**
     * Starts from the four corners, then for each side asks the nearest ancestor reaching past
     * that side to exchange border points between this tile and its neighbours at the same tile
     * level.
     */
    final void buildEdges() {
        pointTree = new PointArray(2, 4);
        treeKeys = new int[4];

        // the four corners of the tile
        {
            // Corners go round the tile from (rangeX[0], rangeX[1]); their keys 0, 1 << 29, 1 <<
            // 30 and 3 << 29 ascend, so the arrays start sorted.
            pointTree.setX(0, rangeX[0]);
            pointTree.setY(0, rangeX[1]);
            treeKeys[0] = 0;
            pointTree.setX(1, rangeY[0]);
            pointTree.setY(1, rangeX[1]);
            treeKeys[1] = (1 << 29);
            pointTree.setX(2, rangeY[0]);
            pointTree.setY(2, rangeY[1]);
            treeKeys[2] = (1 << 30);
            pointTree.setX(3, rangeX[0]);
            pointTree.setY(3, rangeY[1]);
            treeKeys[3] = (3 << 29);
        }

        SimpleTile q;

        // find the nearest ancestor not sharing this border and let it report its edge points
        for (q = (SimpleTile) getParent();
             q != null && q.rangeX[0] == rangeX[0];
             q = (SimpleTile) q.getParent()) {
        }

        // If every ancestor shares this side, q is null and nothing is gathered for it. Here the
        // side lies at dimension-0 value rangeX[0] and neighbours must have their high side on it.
        if (q != null) {
            q.propagateEdge(getTileLevel(), rangeX[1], rangeY[1], rangeX[0], false, false, this);
        }

        {
            for (q = (SimpleTile) getParent();
                 q != null && q.rangeY[0] == rangeY[0];
                 q = (SimpleTile) q.getParent()) {
            }

            // Side at dimension-0 value rangeY[0]; neighbours must have their low side on it.
            if (q != null) {
                q.propagateEdge(getTileLevel(), rangeX[1], rangeY[1], rangeY[0],
                        false, true, this);
            }
        }

        {
            for (q = (SimpleTile) getParent();
                 q != null && q.rangeX[1] == rangeX[1];
                 q = (SimpleTile) q.getParent()) {
            }
            // Side at dimension-1 value rangeX[1], running along dimension 0; neighbours' high
            // side.
            if (q != null) {
                q.propagateEdge(getTileLevel(), rangeX[0], rangeY[0], rangeX[1], true, false,
                        this);
            }
        }

        {
            for (q = (SimpleTile) getParent();
                 q != null && q.rangeY[1] == rangeY[1];
                 q = (SimpleTile) q.getParent()) {
            }
            // Side at dimension-1 value rangeY[1]; neighbours' low side.
            if (q != null) {
                q.propagateEdge(getTileLevel(), rangeX[0], rangeY[0], rangeY[1],
                        true, true, this);
            }
        }
    }

    /**
     * Null until buildEdges runs; aligned slot for slot with getEdgeKeys.
     */
    final PointArray getEdgeTable() {
        return pointTree;
    }

    final int[] getEdgeKeys() {
        return treeKeys;
    }

    /**
     * Keys vertex row index with the same edgeIndex function addEdgeIndex uses, so it can be
     * compared with getEdgeKeys.
     */
    final int edgePosition(int index) {
        return EdgeUtil.edgeIndex(coords.getInt(index, (short) 1),
                coords.getInt(index, (short) 2), rangeX, rangeY);
    }

    /**Select LOD so we get as close as possible to the quality */
    @Override
    protected final void sortAndScore(ObjectList g, int level, int[] x, int[] y, int detailLevel, ClusterCache topLevelCache, int[] scoreOfLevel) {
        // Tries tile levels from level up to this tile's own, under the loader's lock. Each try
        // collects tiles in g and counts missing cells; the score is g.size() * 100 / (missing +
        // g.size()), or 100 with none missing, so 30 tiles and 10 missing cells score 75. The
        // first level reaching detailLevel is kept with g filled; otherwise the best level,
        // earliest on ties, is counted again so g and scoreOfLevel[0] describe it. A level above
        // this tile's leaves everything untouched.
        if (level <= getTileLevel()) {
            synchronized (getLoader()) {
                getLoader().getTileLoader().attach(getLoader());

                int best = level;
                int bestScore = 0;
                ClusterCache cache = topLevelCache;
                for (int candidateLevel = level; candidateLevel <= getTileLevel(); candidateLevel++) {
                    int complexity = countCells(g, candidateLevel, x, y, cache);
                    scoreOfLevel[0] = (complexity == 0) ? 100 :
                            g.size() * 100 / (complexity + g.size());
                    if (scoreOfLevel[0] >= detailLevel) {
                        return;
                    }
                    g.clear();
                    if (scoreOfLevel[0] > bestScore) {
                        bestScore = scoreOfLevel[0];
                        best = candidateLevel;
                    }
                    // Only the first count gets topLevelCache.
                    cache = null;
                }
                System.out.println("Returning best level " + best);
                int complexity = countCells(g, best, x, y, cache);
                scoreOfLevel[0] = (complexity == 0) ? 100 :
                        g.size() * 100 / (complexity + g.size());
                return;
            }
        }
    }

    /**
     * Adds this tile when it sits at the requested level; above it, sums over children taken in
     * the order of level data column 0, 1-based ids, that intersect the query. An absent child
     * counts 1 << (maxLevel - 1 - level) cells, as - binds tighter than <<: tile level 5 and level
     * 2 give 4. A tile below the requested level adds nothing.
     */
    private int countCells(ObjectList list, int level, int[] x, int[] y, ClusterCache cache) {
        final int maxLevel = getTileLevel();

        int tally = 0;

        if (maxLevel == level) {
            list.add(this);
        }

        if (maxLevel > level) {
            short w = childCount();
            for (int child = 0; child < w; child++) {
                SimpleTile tile = (SimpleTile)
                        childAt((short) (getLevelData().getInt(child + 1, (short) 0) - 1));
                if (intersects(x, y, child)) {
                    tally = (tile != null) ? tile.countCells(list, level, x, y, cache) + tally :
                            (1 << maxLevel - 1 - level) + tally;
                }
            }
        }

        if (cache != null) {
            // Refreshes this tile's cache entry on every visit while a cache is given.
            cacheNode = cache.touch(cacheNode);
        }

        return tally;
    }
}
