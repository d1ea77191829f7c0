package prirotor;

/**
 * Cursor over the records of a remote dataset. The class depth says what its geometry member (at
 * the class's index) holds: 7 a Coord2 point, 8 a Coord2Path and 9 a Coord2Ring, both arrays of
 * Coord2 whose x and y follow the array's end offsets.
 */
final class PointList extends GeoCursor {

    @Override
    public final void readRing(final PointArray p) {
        p.setDimension(2);
        final TypeDescriptor type = this.getType();
        final DataCursor geometry = this.getSibling(type.getIndex());
        switch (type.getDepth()) {
            case 7: {
                p.setCount(1);
                p.setX(0, geometry.getIntAt((short) 0));
                p.setY(0, geometry.getIntAt((short) 1));
                break;
            }
            case 8:
            case 9: {
                final int start = geometry.getStart();
                final int length = geometry.getLength();
                final int[] xs = (int[]) geometry.getValueAt((short) 0);
                final int[] ys = (int[]) geometry.getValueAt((short) 1);
                p.setCount(length);
                for (int i = 0; i < length; ++i) {
                    p.setX(i, xs[start + i]);
                    p.setY(i, ys[start + i]);
                }
                break;
            }
            default:
                throw new UnsupportedException();
        }
    }

    /**
     * A remote path or ring is one part, so the list gets its single end offset.
     */
    @Override
    public final void readPath(final PointArray p, final IntList l) {
        this.readRing(p);
        l.setSize(1);
        l.put(0, p.getCount());
    }

    @Override
    public final void getBounds(final int[] min, final int[] max) {
        final PointArray points = new PointArray();
        this.readRing(points);
        points.computeBounds(min, max);
    }

    /**
     * The point itself, or the first point of a path or ring.
     */
    @Override
    public final void fillCoordinates(final int[] coordinates) {
        final PointArray points = new PointArray();
        this.readRing(points);
        if (points.getCount() > 0) {
            coordinates[0] = points.getX(0);
            coordinates[1] = points.getY(0);
        }
    }
}
