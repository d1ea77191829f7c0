package prirotor;

final class EdgeUtil
{
    /**
     * Strict overlap: boxes that only touch on a side do not overlap.
     */
    static final boolean isBoxOverlap(final int[] array, final int[] array2, final int[] array3, final int[] array4) {
        boolean b = false;
        for (int i = 0; i < array.length; ++i) {
            if (array2[i] <= array3[i]) {
                return b;
            }
            if (array[i] >= array4[i]) {
                return b;
            }
        }
        b = true;
        return b;
    }
    
    /**
     * Returns which tile side a coordinate row lies on, checked in the order 0 to 3, or -1 when it
     * is inside.
     */
    private static final int edgeSide(final int n, final SimpleTile simpleTile) {
        final int int1 = simpleTile.getCoords().getInt(n, (short)1);
        final int int2 = simpleTile.getCoords().getInt(n, (short)2);
        if (int2 == simpleTile.getRangeX()[1]) {
            return 0;
        }
        if (int1 == simpleTile.getRangeY()[0]) {
            return 1;
        }
        if (int2 == simpleTile.getRangeY()[1]) {
            return 2;
        }
        if (int1 == simpleTile.getRangeX()[0]) {
            return 3;
        }
        return -1;
    }
    
    // Position along the tile border; each side takes a quarter of the int range.
    static final int edgeIndex(final int n, final int n2, final int[] array, final int[] array2) {
        // Sides are offset by 0, 2^29, 2^30 and 3*2^29, so positions rise around the border in one
        // direction.
        if (n2 == array[1]) {
            return n - array[0];
        }
        if (n == array2[0]) {
            return 536870912 + n2 - array[1];
        }
        if (n2 == array2[1]) {
            return 1073741824 + array2[0] - n;
        }
        if (n == array[0]) {
            return 1610612736 + array2[1] - n2;
        }
        return Integer.MAX_VALUE;
    }
    
    static final byte edgeMask(final SimpleTile simpleTile, final int n, final int n2) {
        byte b = 0;
        if (n == 0 || n2 == 0) {
            return 0;
        }
        int edgeSide = edgeSide(n, simpleTile);
        final int edgeSide2 = edgeSide(n2, simpleTile);
        if (edgeSide == -1 || edgeSide2 == -1) {
            return 0;
        }
        // Both points on one side with the end before the start along the walk means going all
        // round, so all four bits are set.
        if (edgeSide == edgeSide2) {
            boolean endBeforeStart = false;
            switch (edgeSide) {
                case 0: {
                    endBeforeStart = (simpleTile.getCoords().getInt(n, (short)1) > simpleTile.getCoords().getInt(n2, (short)1));
                    break;
                }
                case 1: {
                    endBeforeStart = (simpleTile.getCoords().getInt(n, (short)2) > simpleTile.getCoords().getInt(n2, (short)2));
                    break;
                }
                case 2: {
                    endBeforeStart = (simpleTile.getCoords().getInt(n, (short)1) < simpleTile.getCoords().getInt(n2, (short)1));
                    break;
                }
                case 3: {
                    endBeforeStart = (simpleTile.getCoords().getInt(n, (short)2) < simpleTile.getCoords().getInt(n2, (short)2));
                    break;
                }
                default: {
                    throw new IllegalArgumentException();
                }
            }
            if (endBeforeStart) {
                return 15;
            }
        }
        // One bit for every side passed from the first side to the second.
        while (edgeSide != edgeSide2) {
            b |= (byte)(1 << (edgeSide++) % 4);
            edgeSide %= 4;
        }
        return b;
    }
}
