/*
 * Geometry helpers for tile borders: a strict box-overlap test, a counterclockwise position along
 * a tile's border (edgeIndex), and a bit mask of border sides passed between two border nodes
 * (edgeMask, through edgeSide). Sides are numbered 0 bottom, 1 right, 2 top and 3 left, with
 * rangeX as the tile's lower corner and rangeY as its upper corner.
 */
package prirotor;

final class EdgeUtil
{
    /**
     * Boxes overlap only with positive extent on every axis: touching faces, e.g. maxA 10 and minB
     * 10, count as apart. Empty arrays give true.
     */
    static final boolean isBoxOverlap(final int[] minA, final int[] maxA, final int[] minB, final int[] maxB) {
        boolean b = false;
        for (int i = 0; i < minA.length; ++i) {
            if (maxA[i] <= minB[i]) {
                return b;
            }
            if (minA[i] >= maxB[i]) {
                return b;
            }
        }
        b = true;
        return b;
    }
    
    /**
     * Side of node row n, read from columns 1 (x) and 2 (y); a corner takes the first match, so
     * the lower-right corner is side 0, and -1 means off the border.
     */
    private static final int edgeSide(final int n, final SimpleTile simpleTile) {
        final int x = simpleTile.getCoords().getInt(n, (short)1);
        final int y = simpleTile.getCoords().getInt(n, (short)2);
        if (y == simpleTile.getRangeX()[1]) {
            return 0;
        }
        if (x == simpleTile.getRangeY()[0]) {
            return 1;
        }
        if (y == simpleTile.getRangeY()[1]) {
            return 2;
        }
        if (x == simpleTile.getRangeX()[0]) {
            return 3;
        }
        return -1;
    }
    
    // Position along the tile border; each side takes a quarter of the int range.
    static final int edgeIndex(final int x, final int y, final int[] rangeX, final int[] rangeY) {
        // E.g. for a box from (0,0) to (100,100), point (100,30) maps to 536870912 + 30 and point
        // (40,100) to 1073741824 + 60.
        if (y == rangeX[1]) {
            return x - rangeX[0];
        }
        if (x == rangeY[0]) {
            return 536870912 + y - rangeX[1];
        }
        if (y == rangeY[1]) {
            return 1073741824 + rangeY[0] - x;
        }
        if (x == rangeX[0]) {
            return 1610612736 + rangeY[1] - y;
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * Gives 0 for a missing or off-border node, and 15 when both nodes lie on one side with the
     * end behind the start. Otherwise it sets one bit per side from the start side up to, not
     * including, the end side: start 3 and end 1 give bits 3 and 0, value 9, and one side with the
     * end ahead gives 0.
     */
    static final byte edgeMask(final SimpleTile simpleTile, final int startRow, final int endRow) {
        byte b = 0;
        if (startRow == 0 || endRow == 0) {
            return 0;
        }
        int side = edgeSide(startRow, simpleTile);
        final int endSide = edgeSide(endRow, simpleTile);
        if (side == -1 || endSide == -1) {
            return 0;
        }
        if (side == endSide) {
            boolean endBeforeStart = false;
            switch (side) {
                case 0: {
                    endBeforeStart = (simpleTile.getCoords().getInt(startRow, (short)1) > simpleTile.getCoords().getInt(endRow, (short)1));
                    break;
                }
                case 1: {
                    endBeforeStart = (simpleTile.getCoords().getInt(startRow, (short)2) > simpleTile.getCoords().getInt(endRow, (short)2));
                    break;
                }
                case 2: {
                    endBeforeStart = (simpleTile.getCoords().getInt(startRow, (short)1) < simpleTile.getCoords().getInt(endRow, (short)1));
                    break;
                }
                case 3: {
                    endBeforeStart = (simpleTile.getCoords().getInt(startRow, (short)2) < simpleTile.getCoords().getInt(endRow, (short)2));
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
        while (side != endSide) {
            b |= (byte)(1 << (side++) % 4);
            side %= 4;
        }
        return b;
    }
}
