/*
 * Turns a geometry record reached through a cursor into coordinates: one representative point
 * (fillCoordinates), the points of its first ring (readRing), all rings with their end counts
 * (readPath), or its bounding box (getBounds). The public methods branch on the cursor type's
 * depth, 1 to 6, and reach node, chunk or ring data through cursor hops on fresh CellSolver
 * instances; where they switch, any other depth throws UnsupportedException. Rings are built by
 * writeChunks, which chains stored chunks through writeRun and fills gaps along the tile border
 * with writeEdge. Node points come from the tile's coordinate store through readRowValues.
 */
package prirotor;

import prirotor.config.Geometry;

final class CellSolver extends GeoCursor
{
    @Override
    public final void fillCoordinates(final int[] array) {
        // Depth picks how the point is reached; cases that break leave in tailIntoZero a cursor
        // whose sibling 1 holds the per-axis values read after the switch.
        final int depth = this.getType().getDepth();
        DataCursor tailIntoZero;
        switch (depth) {
            case 1: {
                tailIntoZero = this;
                break;
            }
            case 2: {
                // Depth 2 takes its point from the cursor returned by getTailIntoZero.
                tailIntoZero = this.getTailIntoZero(new CellSolver());
                break;
            }
            case 3: {
                final DataCursor chunks = this.getSibling(0);
                // With no chunks there is no stored point, so the region's two range arrays, added
                // and divided by 2 through Geometry, are used instead.
                if (chunks.getLength() == 0) {
                    final int[] center = Geometry.divide(Geometry.add(((RegionNode)this.getStrings()).getRangeX(), ((RegionNode)this.getStrings()).getRangeY()), 2);
                    for (int i = 0; i < center.length; ++i) {
                        array[i] = center[i];
                    }
                    return;
                }
                // Otherwise the point comes from the first chunk only, reached through two cursor
                // hops.
                tailIntoZero = chunks.getChild(0).getTailInto(new CellSolver()).getTailIntoZero(new CellSolver());
                break;
            }
            case 4: {
                final int coordIndex = this.getInt();
                // Index 0 marks no coordinate row, and the caller's array is then left unchanged.
                if (coordIndex == 0) {
                    return;
                }
                final ValueStore coords = ((SimpleTile)this.getStrings()).getCoords();
                for (int j = 0; j < ((RegionNode)this.getStrings()).getDimension(); ++j) {
                    // Coordinate rows are 1-based and axis columns start at 1, so axis j of row
                    // coordIndex is column j + 1 at array index coordIndex - 1.
                    array[j] = ((int[])coords.getRawValue(j + 1))[coordIndex - 1];
                }
                return;
            }
            case 5: {
                tailIntoZero = this.getTailIntoZero(new CellSolver());
                // A null cursor means no referenced record; every axis then gets Integer.MIN_VALUE
                // as the no-point marker.
                if (tailIntoZero != null) {
                    tailIntoZero = tailIntoZero.getTailIntoZero(new CellSolver());
                    break;
                }
                for (int k = 0; k < ((RegionNode)this.getStrings()).getDimension(); ++k) {
                    array[k] = Integer.MIN_VALUE;
                }
                return;
            }
            case 6: {
                final DataCursor rings = this.getSibling(0);
                final CellSolver cellSolver = new CellSolver();
                // A polygon without rings gives the Integer.MIN_VALUE marker, and one whose first
                // ring has no chunks gives the range midpoint, as at depth 3.
                if (rings.getLength() <= 0) {
                    for (int l = 0; l < ((RegionNode)this.getStrings()).getDimension(); ++l) {
                        array[l] = Integer.MIN_VALUE;
                    }
                    return;
                }
                final DataCursor chunks = rings.getChild(0).getTailInto(cellSolver).getSibling(0);
                if (chunks.getLength() == 0) {
                    final int[] center = Geometry.divide(Geometry.add(((RegionNode)this.getStrings()).getRangeX(), ((RegionNode)this.getStrings()).getRangeY()), 2);
                    for (int n = 0; n < center.length; ++n) {
                        array[n] = center[n];
                    }
                    return;
                }
                // Only the first ring's first chunk is used, and one cursor object is reused for
                // each hop.
                tailIntoZero = chunks.getChild(0).getTailInto(cellSolver).getTailIntoZero(cellSolver);
                break;
            }
            default: {
                throw new UnsupportedException();
            }
        }
        final DataCursor point = tailIntoZero.getSibling(1);
        for (int axis = 0; axis < ((RegionNode)this.getStrings()).getDimension(); ++axis) {
            array[axis] = point.getIntAt((short)axis);
        }
    }
    
    @Override
    public final void readRing(final PointArray pointArray) {
        // The dimension is set on every path, before any point is written.
        pointArray.setDimension(((RegionNode)this.getStrings()).getDimension());
        // With a context set, only the dimension is applied and no points are written.
        if (this.context != null) {
            if (this.getType().getDepth() == 3) {
                return;
            }
            this.getType().getDepth();
        }
        else {
            switch (this.getType().getDepth()) {
                case 1: {
                    // Depth 1 gives a single point read from sibling 1, one int per axis.
                    pointArray.setCount(1);
                    final int[] array = new int[pointArray.getDimension()];
                    final DataCursor sibling = this.getSibling(1);
                    for (int i = 0; i < array.length; ++i) {
                        array[i] = sibling.getIntAt((short)i);
                    }
                    pointArray.setPoint(0, array);
                    break;
                }
                case 2: {
                    pointArray.setCount(0);
                    // joined is false, so both end nodes of the run are written around its inner
                    // points.
                    writeRun(pointArray, (SimpleTile)this.getStrings(), this, false, false);
                    break;
                }
                case 3: {
                    pointArray.setCount(0);
                    writeChunks(pointArray, this, (SimpleTile)this.getStrings());
                    break;
                }
                case 4: {
                    pointArray.setCount(1);
                    final int[] point = new int[pointArray.getDimension()];
                    this.fillCoordinates(point);
                    pointArray.setPoint(0, point);
                    break;
                }
                case 5: {
                    pointArray.setCount(0);
                    // Depth 5 writes the referenced run, reversed when the boolean at field 1 is
                    // set; with no referenced run the array stays empty.
                    final DataCursor tailIntoZero = this.getTailIntoZero(new CellSolver());
                    if (tailIntoZero != null) {
                        writeRun(pointArray, (SimpleTile)this.getStrings(), tailIntoZero, this.getBooleanAt((short)1), false);
                        break;
                    }
                    break;
                }
                case 6: {
                    pointArray.setCount(0);
                    final DataCursor rings = this.getSibling(0);
                    if (rings.getLength() > 0) {
                        // Only the first ring is written here; readPath writes all of them.
                        writeChunks(pointArray, rings.getChild(0).getTailInto(new CellSolver()), (SimpleTile)this.getStrings());
                        break;
                    }
                    break;
                }
                default: {
                    throw new UnsupportedException();
                }
            }
        }
    }
    
    /**
     * Appends one tile corner chosen by n, counterclockwise from the lower right: 0 is (maxX,
     * minY), 1 is (maxX, maxY), 2 is (minX, maxY), 3 is (minX, minY), with rangeX as the lower and
     * rangeY as the upper corner.
     */
    private static void writeEdgeCorners(final int n, final int[] rangeX, final int[] rangeY, final PointArray pointArray) {
        pointArray.addSlot();
        if (n < 2) {
            pointArray.setX(pointArray.getCount() - 1, rangeY[0]);
        }
        else {
            pointArray.setX(pointArray.getCount() - 1, rangeX[0]);
        }
        if (n > 0 && n < 3) {
            pointArray.setY(pointArray.getCount() - 1, rangeY[1]);
        }
        else {
            pointArray.setY(pointArray.getCount() - 1, rangeX[1]);
        }
    }
    
    /**
     * Adds the border corners passed when going from border point startPoint to border point
     * endPoint; nothing is added for index 0 or for points that are not on the border.
     */
    private static void writeEdge(final PointArray pointArray, final SimpleTile simpleTile, final int startPoint, final int endPoint) {
        if (startPoint == 0 || endPoint == 0) {
            return;
        }
        final int startPosition = simpleTile.edgePosition(startPoint);
        final int endPosition = simpleTile.edgePosition(endPoint);
        // A position of Integer.MAX_VALUE gives no place on the border, so nothing is added.
        if (startPosition == Integer.MAX_VALUE || endPosition == Integer.MAX_VALUE) {
            return;
        }
        final int[] edgeKeys = simpleTile.getEdgeKeys();
        final int length = edgeKeys.length;
        int step = 0;
        int startSegment;
        // startSegment becomes the first key index whose key exceeds startPosition; if no key
        // does, it wraps to 0.
        for (startSegment = 1; startSegment < length && startPosition >= edgeKeys[startSegment]; ++startSegment) {}
        if (startSegment >= length) {
            startSegment = 0;
        }
        else if (startSegment > 0 && endPosition >= startPosition && endPosition < edgeKeys[startSegment] && endPosition > edgeKeys[startSegment - 1]) {
            return;
        }
        int endSegment = 0;
        // endSegment is the first key index whose key exceeds endPosition, or 0 when none does.
        for (int i = 1; i < length; ++i) {
            if (endPosition < edgeKeys[i]) {
                endSegment = i;
                break;
            }
        }
        // In one segment with the end ahead, no corner lies between; with the end behind, adding
        // length means the walk below never meets endSegment and adds every corner.
        if (startSegment == endSegment) {
            if (endPosition >= startPosition) {
                return;
            }
            endSegment += length;
        }
        // Walk the corners between both border positions.
        final PointArray edgeTable = simpleTile.getEdgeTable();
        // Corners from startSegment are added until endSegment, wrapping modulo length; e.g. with
        // four keys, startSegment 1 and endSegment 3 add corners 1 and 2.
        while (step < length) {
            final int corner = (startSegment + step) % length;
            if (corner == endSegment) {
                break;
            }
            pointArray.addPoint(edgeTable.getX(corner), edgeTable.getY(corner));
            ++step;
        }
    }
    
    /**
     * Builds one ring from the chunk references in dataCursor, appending to pointArray. A chunk
     * that starts where the previous one ended is joined without repeating that point; otherwise
     * writeEdge inserts the border corners between them, and after the last chunk the ring is
     * closed back to the first chunk's start the same way.
     */
    private static void writeChunks(final PointArray pointArray, final DataCursor dataCursor, final SimpleTile simpleTile) {
        final DataCursor assignInto = dataCursor.assignInto(dataCursor);
        final int length = assignInto.getLength();
        // No chunks means the ring is the whole tile rectangle, its four corners in
        // counterclockwise order.
        if (length == 0) {
            writeEdgeCorners(0, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            writeEdgeCorners(1, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            writeEdgeCorners(2, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            writeEdgeCorners(3, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            return;
        }
        // Row numbers are 1-based, and the per-chunk reverse flags sit in field 1; both arrays are
        // indexed from start.
        final int[] rows = (int[])assignInto.getValue();
        final int start = assignInto.getStart();
        final boolean[] reversed = (boolean[])assignInto.getValueAt((short)1);
        int ringStart = 0;
        int previousEnd = 0;
        DataCursor chunk = null;
        if (length > 0) {
            chunk = new DataCursor();
        }
        for (int i = 0; i < length; ++i) {
            // The one chunk cursor is moved to each referenced row of the child coordinate table
            // rather than allocated per chunk.
            chunk.assign(simpleTile.getChildCoords(), simpleTile, (short)0, rows[start + i] - 1, (short)0, null);
            final int startNode = chunk.getIntAt((short)0);
            final int endNode = chunk.getIntAt((short)1);
            int chunkEnd;
            int chunkStart;
            // A reversed chunk is walked from its end node, so its start and end swap.
            if (reversed[start + i]) {
                chunkEnd = startNode;
                chunkStart = endNode;
            }
            else {
                chunkEnd = endNode;
                chunkStart = startNode;
            }
            boolean joined = true;
            if (chunkStart != previousEnd) {
                joined = false;
                // previousEnd starts at 0, so the first chunk gets no leading border corners.
                if (previousEnd != 0) {
                    writeEdge(pointArray, simpleTile, previousEnd, chunkStart);
                }
            }
            writeRun(pointArray, simpleTile, chunk, reversed[start + i], joined);
            ringStart = ((i == 0) ? chunkStart : ringStart);
            previousEnd = chunkEnd;
        }
        // If the last chunk does not end where the first began, border corners close the ring.
        if (ringStart != previousEnd) {
            writeEdge(pointArray, simpleTile, previousEnd, ringStart);
        }
    }
    
    /**
     * Appends one chunk: its start and end nodes from the tile coordinates and, between them,
     * lengthAt inner points decoded per axis as origin + (offset >> tileLevel), e.g. origin 1000,
     * offset 48 and tileLevel 4 give 1003. When joined, the node shared with the previous run is
     * skipped: the start node normally, the end node when reversed, since reversal moves it to the
     * front.
     */
    private static void writeRun(final PointArray pointArray, final SimpleTile simpleTile, final DataCursor dataCursor, final boolean reversed, final boolean joined) {
        final int startNode = dataCursor.getIntAt((short)0);
        final int endNode = dataCursor.getIntAt((short)1);
        final int lengthAt = dataCursor.getLengthAt(2);
        final int start = pointArray.getCount();
        int count = start;
        // Room for the inner points plus one node when joined, or both nodes when not; capacity is
        // then newCount * 3 / 2 + 3, e.g. 18 for 10.
        int extraSlots = joined ? 1 : 2;
        final int newCount = pointArray.getCount() + lengthAt + extraSlots;
        pointArray.setCountReserve(newCount, newCount * 3 / 2 + 3);
        final int[] array = new int[simpleTile.getDimension()];
        if (!joined || reversed) {
            readRowValues(startNode, simpleTile, array);
            pointArray.setPoint(count, array);
            ++count;
        }
        final int dimension = simpleTile.getDimension();
        final int tileLevel = simpleTile.getTileLevel();
        for (int startAt = dataCursor.getStartAt(2), i = 0; i < dimension; ++i) {
            final int origin = simpleTile.getOrigin()[i];
            final int[] offsets = (int[])dataCursor.getValueAt((short)(i + 2));
            for (int j = 0; j < lengthAt; ++j) {
                // Inner points go at count + j; count is past the start node only when that node
                // was written.
                pointArray.setValue(count + j, i, origin + (offsets[j + startAt] >> tileLevel));
            }
        }
        if (!joined || !reversed) {
            readRowValues(endNode, simpleTile, array);
            // The end node goes into the last reserved slot.
            pointArray.setPoint(pointArray.getCount() - 1, array);
        }
        if (reversed) {
            // Reversing the whole appended span, nodes included, puts the run in walking order.
            pointArray.reversePoints(start, pointArray.getCount() - start);
        }
    }
    
    /**
     * Reads node n, a 1-based row, from the tile coordinates: axis i is column i + 1 at array
     * index n - 1, so n must not be 0.
     */
    private static void readRowValues(final int n, final SimpleTile simpleTile, final int[] array) {
        final ValueStore coords = simpleTile.getCoords();
        for (int i = 0; i < array.length; ++i) {
            array[i] = ((int[])coords.getRawValue(i + 1))[n - 1];
        }
    }
    
    @Override
    public final void readPath(final PointArray pointArray, final IntList list) {
        // Fills pointArray with rings laid end to end and list with the running point count after
        // each ring, so ring i ends before list[i].
        pointArray.setDimension(((SimpleTile)this.getStrings()).getDimension());
        // Anything but depth 6 is one ring from readRing with a single end count.
        if (this.getType().getDepth() != 6) {
            this.readRing(pointArray);
            list.setSize(1);
            list.put(0, pointArray.getCount());
            return;
        }
        if (this.context != null) {
            final DataContext context = this.context;
        }
        pointArray.setCount(0);
        final DataCursor sibling = this.getSibling(0);
        final int length = sibling.getLength();
        list.setSize(length);
        final CellSolver cellSolver = new CellSolver();
        // Each ring's chunks are appended after the previous ring's points.
        for (int i = 0; i < length; ++i) {
            final DataCursor tailInto = sibling.getChildInto(i, cellSolver).getTailInto(cellSolver);
            // An unbound ring cursor discards all output so far, leaving no points and a list
            // holding only 0.
            if (!tailInto.isBound()) {
                pointArray.setCount(0);
                list.setSize(1);
                list.put(0, 0);
                return;
            }
            writeChunks(pointArray, tailInto, (SimpleTile)this.getStrings());
            list.put(i, pointArray.getCount());
        }
    }
    
    /**
     * Bounds of a chunked record: the union of the bounds of every chunk listed in field 0, then
     * getFlagBounds for the record's own row, position + 1. With no chunks the whole region box is
     * used, rangeX as min and rangeY as max.
     */
    private static void fillNodeRange(final DataCursor dataCursor, final int[] min, final int[] max) {
        final int[] parts = (int[])dataCursor.getValueAt((short)0);
        final int startAt = dataCursor.getStartAt(0);
        final int lengthAt = dataCursor.getLengthAt(0);
        final SimpleTile simpleTile = (SimpleTile)dataCursor.getStrings();
        if (lengthAt > 0) {
            simpleTile.getBoundsAt(parts[startAt], min, max);
            for (int i = 1; i < lengthAt; ++i) {
                simpleTile.mergeBoundsAt(parts[startAt + i], min, max);
            }
            simpleTile.getFlagBounds(dataCursor.position + 1, min, max);
        }
        else {
            for (int j = 0; j < min.length; ++j) {
                min[j] = simpleTile.getRangeX()[j];
                max[j] = simpleTile.getRangeY()[j];
            }
        }
    }
    
    /**
     * A single point is its own box: min is read from the tile coordinates and copied into max.
     */
    private static void fillLeafRange(final DataCursor dataCursor, final int[] min, final int[] max) {
        final SimpleTile simpleTile = (SimpleTile)dataCursor.getStrings();
        simpleTile.readCoords(dataCursor, min);
        for (int i = 0; i < max.length; ++i) {
            max[i] = min[i];
        }
    }
    
    @Override
    public final void getBounds(final int[] min, final int[] max) {
        // With a context set, min and max are left as given.
        if (this.context != null) {
            final DataContext context = this.context;
        }
        else {
            ((SimpleTile)this.getStrings()).computeBounds();
            switch (this.getType().getDepth()) {
                case 1: {
                    fillLeafRange(this, min, max);
                    break;
                }
                case 2: {
                    ((SimpleTile)this.getStrings()).getBoundsAt(this.position + 1, min, max);
                    break;
                }
                case 3: {
                    fillNodeRange(this, min, max);
                    break;
                }
                case 4: {
                    // Depth 4 takes the box of the point reached by getTailIntoZero.
                    fillLeafRange(this.getTailIntoZero(new CellSolver()), min, max);
                    break;
                }
                case 5: {
                    final DataCursor tailIntoZero = this.getTailIntoZero(new CellSolver());
                    if (tailIntoZero != null) {
                        ((SimpleTile)this.getStrings()).getBoundsAt(tailIntoZero.position + 1, min, max);
                        break;
                    }
                    // No referenced record puts Integer.MIN_VALUE in both min and max for every
                    // axis.
                    for (int i = 0; i < ((RegionNode)this.getStrings()).getDimension(); ++i) {
                        min[i] = Integer.MIN_VALUE;
                        max[i] = Integer.MIN_VALUE;
                    }
                    break;
                }
                case 6: {
                    final DataCursor assignInto = this.assignInto(new CellSolver());
                    if (assignInto.getLength() > 0) {
                        // Polygons are bounded by their first ring only.
                        fillNodeRange(assignInto.getChildInto(0, assignInto).getTailInto(assignInto), min, max);
                        break;
                    }
                    for (int j = 0; j < ((RegionNode)this.getStrings()).getDimension(); ++j) {
                        min[j] = Integer.MIN_VALUE;
                        max[j] = Integer.MIN_VALUE;
                    }
                    break;
                }
                default: {
                    throw new UnsupportedException();
                }
            }
        }
    }
}
