/*
 * Keeps a growable list of 2D points as interleaved x,y doubles, so point i sits at slots 2i and
 * 2i+1. setCount sets the point count and enlarges the backing array when needed. setPoint, getX
 * and getY then address points below that count.
 */
package prirotor.coords;

public final class PointBuffer {

    private static double[] EMPTY = new double[0];

    private int count = 0;
    /**
     * Starts as the shared zero-length array, so a new buffer needs setCount before any setPoint.
     */
    private double[] coords = EMPTY;

    public PointBuffer() {
        super();
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(final int count) {
        // Growth happens only when count needs more slots than exist; lowering the count keeps the
        // larger array. Example: count 10 on an empty buffer gives capacity 10*3/2+2 = 17, so a
        // 34-double array.
        if (count * 2 > this.coords.length) {
            int capacity = count * 3 / 2 + 2;
            if (capacity >= this.count && capacity * 2 > this.coords.length) {
                final double[] grown = new double[capacity * 2];
                // Only the first this.count points carry over; slots for the added points start at
                // 0.0.
                System.arraycopy(this.coords, 0, grown, 0, this.count * 2);
                this.coords = grown;
            }
        }
        this.count = count;
    }

    public final void setPoint(final int index, final double x, final double y) {
        this.coords[index * 2 + 0] = x;
        this.coords[index * 2 + 1] = y;
    }

    public final double getX(final int index) {
        return this.coords[index * 2 + 0];
    }

    public final double getY(final int index) {
        return this.coords[index * 2 + 1];
    }

}
