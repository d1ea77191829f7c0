package prirotor;

import prirotor.config.Geometry;

/**
 * Turns tile records of depths 1 to 6 into coordinates, rings, paths and bounds; any other depth
 * throws UnsupportedException.
 */
final class CellSolver extends GeoCursor
{
    @Override
    public final void fillCoordinates(final int[] array) {
        final int depth = this.getType().getDepth();
        DataCursor tailIntoZero;
        switch (depth) {
            case 1: {
                tailIntoZero = this;
                break;
            }
            case 2: {
                tailIntoZero = this.getTailIntoZero(new CellSolver());
                break;
            }
            case 3: {
                final DataCursor sibling = this.getSibling(0);
                if (sibling.getLength() == 0) {
                    // An empty part falls back to the midpoint of the tile's range, rangeX plus
                    // rangeY halved per axis.
                    final int[] add = Geometry.divide(Geometry.add(((RegionNode)this.getStrings()).getRangeX(), ((RegionNode)this.getStrings()).getRangeY()), 2);
                    for (int i = 0; i < add.length; ++i) {
                        array[i] = add[i];
                    }
                    return;
                }
                tailIntoZero = sibling.getChild(0).getTailInto(new CellSolver()).getTailIntoZero(new CellSolver());
                break;
            }
            case 4: {
                final int int1 = this.getInt();
                // Index 0 means no coordinate; the array is then left unchanged.
                if (int1 == 0) {
                    return;
                }
                final ValueStore coords = ((SimpleTile)this.getStrings()).getCoords();
                for (int j = 0; j < ((RegionNode)this.getStrings()).getDimension(); ++j) {
                    // Coordinate rows are one-based, and column j+1 holds axis j.
                    array[j] = ((int[])coords.getRawValue(j + 1))[int1 - 1];
                }
                return;
            }
            case 5: {
                tailIntoZero = this.getTailIntoZero(new CellSolver());
                if (tailIntoZero != null) {
                    tailIntoZero = tailIntoZero.getTailIntoZero(new CellSolver());
                    break;
                }
                for (int k = 0; k < ((RegionNode)this.getStrings()).getDimension(); ++k) {
                    // Integer.MIN_VALUE on every axis marks a missing position.
                    array[k] = Integer.MIN_VALUE;
                }
                return;
            }
            case 6: {
                final DataCursor sibling2 = this.getSibling(0);
                final CellSolver cellSolver = new CellSolver();
                if (sibling2.getLength() <= 0) {
                    for (int l = 0; l < ((RegionNode)this.getStrings()).getDimension(); ++l) {
                        array[l] = Integer.MIN_VALUE;
                    }
                    return;
                }
                final DataCursor sibling3 = sibling2.getChild(0).getTailInto(cellSolver).getSibling(0);
                if (sibling3.getLength() == 0) {
                    final int[] add2 = Geometry.divide(Geometry.add(((RegionNode)this.getStrings()).getRangeX(), ((RegionNode)this.getStrings()).getRangeY()), 2);
                    for (int n = 0; n < add2.length; ++n) {
                        array[n] = add2[n];
                    }
                    return;
                }
                tailIntoZero = sibling3.getChild(0).getTailInto(cellSolver).getTailIntoZero(cellSolver);
                break;
            }
            default: {
                throw new UnsupportedException();
            }
        }
        // All cursor kinds that reach here store their point in sibling 1, one int per axis.
        final DataCursor sibling4 = tailIntoZero.getSibling(1);
        for (int n2 = 0; n2 < ((RegionNode)this.getStrings()).getDimension(); ++n2) {
            array[n2] = sibling4.getIntAt((short)n2);
        }
    }
    
    @Override
    public final void readRing(final PointArray pointArray) {
        pointArray.setDimension(((RegionNode)this.getStrings()).getDimension());
        if (this.context != null) {
            if (this.getType().getDepth() == 3) {
                return;
            }
            this.getType().getDepth();
        }
        else {
            switch (this.getType().getDepth()) {
                case 1: {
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
                    // Depth 2 is one run written forward and not joined to anything before it.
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
                    final int[] array2 = new int[pointArray.getDimension()];
                    this.fillCoordinates(array2);
                    pointArray.setPoint(0, array2);
                    break;
                }
                case 5: {
                    pointArray.setCount(0);
                    final DataCursor tailIntoZero = this.getTailIntoZero(new CellSolver());
                    if (tailIntoZero != null) {
                        writeRun(pointArray, (SimpleTile)this.getStrings(), tailIntoZero, this.getBooleanAt((short)1), false);
                        break;
                    }
                    break;
                }
                case 6: {
                    pointArray.setCount(0);
                    final DataCursor sibling2 = this.getSibling(0);
                    if (sibling2.getLength() > 0) {
                        writeChunks(pointArray, sibling2.getChild(0).getTailInto(new CellSolver()), (SimpleTile)this.getStrings());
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
     * Corner n walks the tile box in order: 0 and 1 use rangeY[0] for x, 2 and 3 use rangeX[0]; 1
     * and 2 use rangeY[1] for y, 0 and 3 use rangeX[1].
     */
    private static void writeEdgeCorners(final int n, final int[] array, final int[] array2, final PointArray pointArray) {
        pointArray.addSlot();
        if (n < 2) {
            pointArray.setX(pointArray.getCount() - 1, array2[0]);
        }
        else {
            pointArray.setX(pointArray.getCount() - 1, array[0]);
        }
        if (n > 0 && n < 3) {
            pointArray.setY(pointArray.getCount() - 1, array2[1]);
        }
        else {
            pointArray.setY(pointArray.getCount() - 1, array[1]);
        }
    }
    
    /**
     * Adds the border corners passed when going from border point n to border point n2; nothing is
     * added for index 0 or for points that are not on the border.
     */
    private static void writeEdge(final PointArray pointArray, final SimpleTile simpleTile, final int n, final int n2) {
        if (n == 0 || n2 == 0) {
            return;
        }
        final int position = simpleTile.edgePosition(n);
        final int position2 = simpleTile.edgePosition(n2);
        if (position == Integer.MAX_VALUE || position2 == Integer.MAX_VALUE) {
            return;
        }
        final int[] edgeKeys = simpleTile.getEdgeKeys();
        final int length = edgeKeys.length;
        int n4 = 0;
        int n5;
        // Finds the segment of the edge keys that holds the start position; past the last key it
        // wraps to 0.
        for (n5 = 1; n5 < length && position >= edgeKeys[n5]; ++n5) {}
        if (n5 >= length) {
            n5 = 0;
        }
        else if (n5 > 0 && position2 >= position && position2 < edgeKeys[n5] && position2 > edgeKeys[n5 - 1]) {
            return;
        }
        int n6 = 0;
        for (int i = 1; i < length; ++i) {
            if (position2 < edgeKeys[i]) {
                n6 = i;
                break;
            }
        }
        if (n5 == n6) {
            if (position2 >= position) {
                return;
            }
            // Same segment with the end before the start means a full turn, so the end index is
            // pushed one lap further.
            n6 += length;
        }
        // Walk the corners between both border positions.
        final PointArray edgeTable = simpleTile.getEdgeTable();
        while (n4 < length) {
            final int n7 = (n5 + n4) % length;
            if (n7 == n6) {
                break;
            }
            pointArray.addPoint(edgeTable.getX(n7), edgeTable.getY(n7));
            ++n4;
        }
    }
    
    /**
     * Builds one ring from chunks; an empty chunk list gives the four corners of the whole tile.
     */
    private static void writeChunks(final PointArray pointArray, final DataCursor dataCursor, final SimpleTile simpleTile) {
        final DataCursor assignInto = dataCursor.assignInto(dataCursor);
        final int length = assignInto.getLength();
        if (length == 0) {
            writeEdgeCorners(0, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            writeEdgeCorners(1, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            writeEdgeCorners(2, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            writeEdgeCorners(3, simpleTile.getRangeX(), simpleTile.getRangeY(), pointArray);
            return;
        }
        final int[] array = (int[])assignInto.getValue();
        final int start = assignInto.getStart();
        final boolean[] array2 = (boolean[])assignInto.getValueAt((short)1);
        int intAt = 0;
        int n = 0;
        DataCursor dataCursor2 = null;
        if (length > 0) {
            dataCursor2 = new DataCursor();
        }
        for (int i = 0; i < length; ++i) {
            dataCursor2.assign(simpleTile.getChildCoords(), simpleTile, (short)0, array[start + i] - 1, (short)0, null);
            final int intAt2 = dataCursor2.getIntAt((short)0);
            final int intAt3 = dataCursor2.getIntAt((short)1);
            int n2;
            int n3;
            // The flag reverses the chunk, swapping which endpoint is its start and which its end.
            if (array2[start + i]) {
                n2 = intAt2;
                n3 = intAt3;
            }
            else {
                n2 = intAt3;
                n3 = intAt2;
            }
            boolean b = true;
            // When a chunk does not start where the previous one ended, border corners are
            // inserted between them; the end point of a joined chunk is not written again.
            if (n3 != n) {
                b = false;
                if (n != 0) {
                    writeEdge(pointArray, simpleTile, n, n3);
                }
            }
            writeRun(pointArray, simpleTile, dataCursor2, array2[start + i], b);
            intAt = ((i == 0) ? n3 : intAt);
            n = n2;
        }
        // Closes the ring along the border when the last end differs from the first start.
        if (intAt != n) {
            writeEdge(pointArray, simpleTile, n, intAt);
        }
    }
    
    private static void writeRun(final PointArray pointArray, final SimpleTile simpleTile, final DataCursor dataCursor, final boolean reversed, final boolean joined) {
        final int intAt = dataCursor.getIntAt((short)0);
        final int intAt2 = dataCursor.getIntAt((short)1);
        final int lengthAt = dataCursor.getLengthAt(2);
        final int start = pointArray.getCount();
        int count = start;
        // A joined run skips one endpoint, so it reserves one extra slot instead of two.
        int n = joined ? 1 : 2;
        final int n2 = pointArray.getCount() + lengthAt + n;
        pointArray.setCountReserve(n2, n2 * 3 / 2 + 3);
        final int[] array = new int[simpleTile.getDimension()];
        if (!joined || reversed) {
            readRowValues(intAt, simpleTile, array);
            pointArray.setPoint(count, array);
            ++count;
        }
        final int dimension = simpleTile.getDimension();
        final int level2 = simpleTile.getTileLevel();
        for (int startAt = dataCursor.getStartAt(2), i = 0; i < dimension; ++i) {
            final int n3 = simpleTile.getOrigin()[i];
            final int[] array2 = (int[])dataCursor.getValueAt((short)(i + 2));
            for (int j = 0; j < lengthAt; ++j) {
                // Stored values are shifted right by the tile level and added to the tile origin;
                // for example, origin 1000, value 48 and level 4 give 1003.
                pointArray.setValue(count + j, i, n3 + (array2[j + startAt] >> level2));
            }
        }
        if (!joined || !reversed) {
            readRowValues(intAt2, simpleTile, array);
            pointArray.setPoint(pointArray.getCount() - 1, array);
        }
        if (reversed) {
            // Reversed runs are written forward and then flipped in place.
            pointArray.reversePoints(start, pointArray.getCount() - start);
        }
    }
    
    private static void readRowValues(final int n, final SimpleTile simpleTile, final int[] array) {
        final ValueStore coords = simpleTile.getCoords();
        for (int i = 0; i < array.length; ++i) {
            array[i] = ((int[])coords.getRawValue(i + 1))[n - 1];
        }
    }
    
    /**
     * Each entry of list is the point count after one ring; an unbound ring clears the output to
     * one empty ring.
     */
    @Override
    public final void readPath(final PointArray pointArray, final IntList list) {
        pointArray.setDimension(((SimpleTile)this.getStrings()).getDimension());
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
        for (int i = 0; i < length; ++i) {
            final DataCursor tailInto = sibling.getChildInto(i, cellSolver).getTailInto(cellSolver);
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
     * Merges the bounds of every referenced part and then of the flags at position+1; with no
     * parts, the whole tile range is used.
     */
    private static void fillNodeRange(final DataCursor dataCursor, final int[] array, final int[] array2) {
        final int[] array3 = (int[])dataCursor.getValueAt((short)0);
        final int startAt = dataCursor.getStartAt(0);
        final int lengthAt = dataCursor.getLengthAt(0);
        final SimpleTile simpleTile = (SimpleTile)dataCursor.getStrings();
        if (lengthAt > 0) {
            simpleTile.getBoundsAt(array3[startAt], array, array2);
            for (int i = 1; i < lengthAt; ++i) {
                simpleTile.mergeBoundsAt(array3[startAt + i], array, array2);
            }
            simpleTile.getFlagBounds(dataCursor.position + 1, array, array2);
        }
        else {
            for (int j = 0; j < array.length; ++j) {
                array[j] = simpleTile.getRangeX()[j];
                array2[j] = simpleTile.getRangeY()[j];
            }
        }
    }
    
    /**
     * A single point is its own box: the upper corner equals the lower one.
     */
    private static void fillLeafRange(final DataCursor dataCursor, final int[] array, final int[] array2) {
        final SimpleTile simpleTile = (SimpleTile)dataCursor.getStrings();
        simpleTile.readCoords(dataCursor, array);
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = array[i];
        }
    }
    
    @Override
    public final void getBounds(final int[] array, final int[] array2) {
        if (this.context != null) {
            final DataContext context = this.context;
        }
        else {
            ((SimpleTile)this.getStrings()).computeBounds();
            switch (this.getType().getDepth()) {
                case 1: {
                    fillLeafRange(this, array, array2);
                    break;
                }
                case 2: {
                    ((SimpleTile)this.getStrings()).getBoundsAt(this.position + 1, array, array2);
                    break;
                }
                case 3: {
                    fillNodeRange(this, array, array2);
                    break;
                }
                case 4: {
                    fillLeafRange(this.getTailIntoZero(new CellSolver()), array, array2);
                    break;
                }
                case 5: {
                    final DataCursor tailIntoZero = this.getTailIntoZero(new CellSolver());
                    if (tailIntoZero != null) {
                        ((SimpleTile)this.getStrings()).getBoundsAt(tailIntoZero.position + 1, array, array2);
                        break;
                    }
                    for (int i = 0; i < ((RegionNode)this.getStrings()).getDimension(); ++i) {
                        array[i] = Integer.MIN_VALUE;
                        array2[i] = Integer.MIN_VALUE;
                    }
                    break;
                }
                case 6: {
                    final DataCursor assignInto = this.assignInto(new CellSolver());
                    if (assignInto.getLength() > 0) {
                        fillNodeRange(assignInto.getChildInto(0, assignInto).getTailInto(assignInto), array, array2);
                        break;
                    }
                    for (int j = 0; j < ((RegionNode)this.getStrings()).getDimension(); ++j) {
                        array[j] = Integer.MIN_VALUE;
                        array2[j] = Integer.MIN_VALUE;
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
