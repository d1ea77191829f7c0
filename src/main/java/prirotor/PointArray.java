/*
 * Stores a sequence of points, each with a fixed number of int coordinates, packed row by row into
 * one int array. Point i, coordinate c sits at data[dimension * i + c]. setCount, setCountReserve
 * and addSlot grow the array on demand and keep the first count points. setDimension clears the
 * count, so call it before filling. The x/y helpers treat coordinate 0 as x and 1 as y. They
 * support a polygon containment test and a bounding box.
 */
package prirotor;

public final class PointArray {
    /**
     * Shared zero-length array, so a new instance allocates nothing until points are added.
     */
    private static int EMPTY[] = new int[0];
    private int data[] = EMPTY;
    private int dimension;
    private int count;

    public PointArray() {
        dimension = 1;
        count = 0;
    }
    
    public PointArray(int dim, int n) {
        dimension = dim;
        setCount(n);
    }

    public final int getCount() {
        return count;
    }

    /**
     * Grows to exactly dimension * n ints when needed and copies the first count points. Shrinking
     * keeps the array and only lowers count.
     */
    public final void setCount(int n) {
        if (dimension * n > data.length) {
            int grown[] = new int[dimension * n];
            System.arraycopy(data, 0, grown, 0, count * dimension);
            data = grown;
        }
        count = n;
    }

    /**
     * Reserves room without exposing it. For example, count 10 with reserve 16 allocates 16 points
     * and sets count to 10. A reserve below count is raised to count.
     */
    final void setCountReserve(int count, int reserve) {
        if (reserve < count)
            reserve = count;
        if (this.dimension * count > this.data.length)
            setCount(reserve);
        this.count = count;
    }

    public final int getDimension() {
        return dimension;
    }

    public final void setDimension(int dimension) {
        if (dimension <= 0)
            throw new IllegalArgumentException("Invalid dimension in PointArray. Must be >0.");
        // Existing data is not repacked for the new stride, so the count is cleared.
        count = 0;
        this.dimension = dimension;
    }

    public final int[] getPoint(int index, int out[]) {
        for (int i = 0; i < dimension; ++i)
            out[i] = data[dimension * index + i];
        return out;
    }

    public final void setPoint(int index, int in[]) {
        for (int i = 0; i < dimension; ++i)
            data[dimension * index + i] = in[i];
    }

    private int getCoord(int coord, int index) {
        return data[dimension * index + coord];
    }

    // copy count points starting at from into dest
    final void copyRangeTo(int from, int count, PointArray dest) {
        dest.setDimension(dimension);
        // Sizes dest to count points after setDimension has cleared it.
        dest.setCount(count + 0);
        System.arraycopy(data, dimension * from, dest.data, dimension * 0, dimension * count);
    }

    // copy count points from src into this array at dstPos
    final void copyRangeFrom(PointArray src, int bias, int count, int dstPos) {
        // Both arrays must share a dimension, and this array must already hold dstPos + count
        // points.
        System.arraycopy(src.data, dimension * bias, data, dimension * dstPos, dimension * count);
    }

    final void addSlot() {
        int n = count;
        // When full, grows to about four thirds of the count plus three, for example from 9 points
        // to 15, so repeated adds spread the copying cost.
        if (data.length < count * dimension + dimension)
            setCount(count * 4 / 3 + 3);
        count = n + 1;
    }

    final void addPoint(int x, int y) {
        addSlot();
        setX(count - 1, x);
        setY(count - 1, y);
    }

    /**
     * Swaps whole points end to end within [start, start + count). The middle point of an
     * odd-length range stays put.
     */
    final void reversePoints(int start, int count) {
        for (int i = 0; i < count / 2; ++i) {
            int front = dimension * (start + i);
            int back = (start + count - 1 - i) * dimension;
            for (int coord = 0; coord < dimension; ++coord) {
                int xx = data[front];
                data[front] = data[back];
                data[back] = xx;
                front++;
                back++;
            }
        }
    }

    public final void setValue(int i, int coord, int value) {
        data[dimension * i + coord] = value;
    }

    public final int getX(int i) {
        return data[dimension * i];
    }

    public final void setX(int i, int x) {
        data[dimension * i] = x;
    }

    public final int getY(int i) {
        return data[dimension * i + 1];
    }

    public final void setY(int i, int y) {
        data[dimension * i + 1] = y;
    }

    public final int[] getData() {
        return data;
    }

    /**
     * Even-odd ray test: each edge that straddles the point's y and crosses to its right flips the
     * result. The first edge runs from the last vertex to vertex 0, which closes the polygon. The
     * half-open y test stops a shared vertex from being counted twice.
     */
    final boolean containsPoint(int [] point) {
        double x = point[0];
        double y = point[1];
        // check if point falls inside the polygon
        double sx = getX(count - 1);
        double sy = getY(count - 1);
        boolean in = false;
        for (int i = 0; i < count; ++i) {
            double ex = getX(i);
            double ey = getY(i);
            if ((ey <= y && y < sy) || (sy <= y && y < ey))
                if (x < (sx - ex) * (y - ey) / (sy - ey) + ex)
                    in = !in;
            sx = ex;
            sy = ey;
        }
        return in;
    }

    /**
     * Leaves min and max untouched when there are no points.
     */
    final void computeBounds(int[] min, int[] max) {
        int n = count;
        if (n != 0) {
            for (int i = 0; i < dimension; ++i) {
                min[i] = getCoord(i, 0);
                max[i] = getCoord(i, 0);
            }
            for (int i = 1; i < n; ++i)
                for (int j = 0; j < dimension; ++j) {
                    int v = getCoord(j, i);
                    if (v < min[j]) min[j] = v;
                    if (v > max[j]) max[j] = v;
                }		
        }
    }
}
