/*
 * Defines candidate label positions as offsets in quarters of the label's width and height, each
 * with a cost. computeTable orders every x/y offset pair by descending combined cost and
 * precomputes small per-candidate nudges from sideSign. getXOffset and getYOffset then turn
 * candidate index c into pixel offsets. The static block builds four shared modes, and withSign
 * makes a signed copy.
 */
package prirotor.label;

public final class PlacementMode {
    /**
     * bestRow and bestColumn give, for each candidate, the index into xOffsets and yOffsets;
     * storing them as bytes limits indices to 127.
     */
    private final byte[] bestRow;
    private final byte[] bestColumn;
    /**
     * Per-candidate ±sideSign nudges added to the scaled offsets.
     */
    private final byte[] xAdjust;
    private final byte[] yAdjust;
    private static final int[] cornerXs;
    private static final int[] cornerXCosts;
    private static final int[] cornerYs;
    private static final int[] cornerYCosts;
    private static final int[] centerXs;
    private static final int[] centerXCosts;
    private static final int[] centerYs;
    private static final int[] centerYCosts;
    private static final int[] fixedXs;
    private static final int[] fixedXCosts;
    private static final int[] fixedYs;
    private static final int[] fixedYCosts;
    public static PlacementMode corner;
    public static PlacementMode center;
    public static PlacementMode centerAverage;
    public static PlacementMode centerFix;
    private final String name;
    private final int[] xOffsets;
    private final int[] xCosts;
    private final int[] yOffsets;
    private final int[] yCosts;
    private boolean averaged;
    private final boolean overlapAllowed;
    private final byte sideSign;
    private final int maxDistance;
    private final int rank;

    private PlacementMode(final String name, final int[] xOffsets, final int[] xCosts, final int[] yOffsets, final int[] yCosts) {
        this(name, xOffsets, xCosts, yOffsets, yCosts, false);
    }

    private PlacementMode(final String name, final int[] xOffsets, final int[] xCosts, final int[] yOffsets, final int[] yCosts, final boolean averaged) {
        // Defaults: overlap allowed, sideSign 0 (so every adjust is 0), maxDistance 500, rank -1.
        this(name, xOffsets, xCosts, yOffsets, yCosts, averaged, true, (byte) 0, 500, -1);
    }

    private PlacementMode(final String name, final int[] xOffsets, final int[] xCosts, final int[] yOffsets, final int[] yCosts, final boolean averaged, final boolean overlapAllowed, final byte sideSign, final int maxDistance, final int rank) {
        super();
        this.name = name;
        this.xOffsets = copyOf(xOffsets);
        this.xCosts = copyOf(xCosts);
        this.yOffsets = copyOf(yOffsets);
        this.yCosts = copyOf(yCosts);
        this.averaged = averaged;
        this.overlapAllowed = overlapAllowed;
        this.sideSign = sideSign;
        this.maxDistance = maxDistance;
        this.rank = rank;
        // One candidate per pairing of an x offset with a y offset.
        final int length = xOffsets.length * yOffsets.length;
        this.bestRow = new byte[length];
        this.bestColumn = new byte[length];
        this.xAdjust = new byte[length];
        this.yAdjust = new byte[length];
        this.computeTable();
    }

    private static int[] copyOf(final int[] array) {
        final int[] copy = new int[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    public final int getMaxDistance() {
        return this.maxDistance;
    }

    public final boolean isOverlapAllowed() {
        return this.overlapAllowed;
    }

    private void computeTable() {
        final int length = this.xOffsets.length * this.yOffsets.length;
        int previousCost = Integer.MAX_VALUE;
        int filled = 0;
        // Lists all offset combinations by descending total cost.
        while (filled < length) {
            // Finds the largest summed cost below the previous level. Then it records every pair
            // with that sum in x-major order, so each pair is stored exactly once. Example: corner
            // costs x {-1,-2,0} and y {-1,0} give (2,1); then (0,1),(2,0); then (0,0),(1,1); then
            // (1,0).
            int cost = Integer.MIN_VALUE;
            for (int j = 0; j < this.xOffsets.length; ++j) {
                for (int k = 0; k < this.yOffsets.length; ++k) {
                    final int candidate = this.xCosts[j] + this.yCosts[k];
                    if (candidate < previousCost && candidate > cost) {
                        cost = candidate;
                    }
                }
            }
            for (int j = 0; j < this.xOffsets.length; ++j) {
                for (int k = 0; k < this.yOffsets.length; ++k) {
                    if (this.xCosts[j] + this.yCosts[k] == cost) {
                        this.bestRow[filled] = (byte) j;
                        this.bestColumn[filled] = (byte) k;
                        ++filled;
                    }
                }
            }
            previousCost = cost;
        }

        final int bestLength = this.bestRow.length;
        for (int l = 0; l < bestLength; ++l) {
            // An x offset of 0 is nudged by +sideSign and -4 by -sideSign. For y, 4 gets +sideSign
            // and 0 gets -sideSign; other offsets get 0. Example: with sign 1, corner candidate (x
            // 0, y 0) gets +1 and -1.
            if (this.xOffsets[this.bestRow[l]] == 0) {
                this.xAdjust[l] = this.sideSign;
            } else if (this.xOffsets[this.bestRow[l]] == -4) {
                this.xAdjust[l] = (byte) (-this.sideSign);
            } else {
                this.xAdjust[l] = 0;
            }
            if (this.yOffsets[this.bestColumn[l]] == 4) {
                this.yAdjust[l] = this.sideSign;
            } else if (this.yOffsets[this.bestColumn[l]] == 0) {
                this.yAdjust[l] = (byte) (-this.sideSign);
            } else {
                this.yAdjust[l] = 0;
            }
        }
    }

    public final PlacementMode withSign(final byte sideSign) {
        final int currentSign = this.sideSign;
        final byte requestedSign = sideSign;
        // Returns this when the sign already matches, so the shared modes are never altered;
        // otherwise it builds a new mode with freshly computed tables.
        return (currentSign != requestedSign) ? new PlacementMode(this.name, this.xOffsets, this.xCosts, this.yOffsets, this.yCosts, this.averaged, this.overlapAllowed, requestedSign, this.maxDistance, this.rank) : this;
    }

    public final int getRank() {
        return this.rank;
    }

    final int getCandidateCount() {
        // The candidate count is 6 for corner, 9 for center and centerAverage, and 1 for
        // centerFix.
        return this.bestRow.length;
    }

    final int getXOffset(final int width, final int candidate) {
        // Multiplies before dividing. Example: width 40 with offset -4 gives -40, then adds the
        // nudge.
        return this.xOffsets[this.bestRow[candidate]] * width / 4 + this.xAdjust[candidate];
    }

    final int getYOffset(final int height, final int candidate) {
        return this.yOffsets[this.bestColumn[candidate]] * height / 4 + this.yAdjust[candidate];
    }

    static {
        // The arrays are assigned before the modes are built from them. Center's cheapest
        // candidate is x -2, y 2, i.e. -width/2 and +height/2; centerFix offers only that
        // candidate.
        cornerXs = new int[]{-4, -2, 0};
        cornerXCosts = new int[]{-1, -2, 0};
        cornerYs = new int[]{4, 0};
        cornerYCosts = new int[]{-1, 0};
        centerXs = new int[]{-3, -2, -1};
        centerXCosts = new int[]{-2, 0, -2};
        centerYs = new int[]{4, 2, 0};
        centerYCosts = new int[]{-2, 0, -1};
        fixedXs = new int[]{-2};
        fixedXCosts = new int[]{0};
        fixedYs = new int[]{2};
        fixedYCosts = new int[]{0};
        PlacementMode.corner = new PlacementMode("CORNER", PlacementMode.cornerXs, PlacementMode.cornerXCosts, PlacementMode.cornerYs, PlacementMode.cornerYCosts);
        PlacementMode.center = new PlacementMode("CENTER", PlacementMode.centerXs, PlacementMode.centerXCosts, PlacementMode.centerYs, PlacementMode.centerYCosts);
        PlacementMode.centerAverage = new PlacementMode("CENTER_AVERAGE", PlacementMode.centerXs, PlacementMode.centerXCosts, PlacementMode.centerYs, PlacementMode.centerYCosts, true);
        PlacementMode.centerFix = new PlacementMode("CENTER_FIX", PlacementMode.fixedXs, PlacementMode.fixedXCosts, PlacementMode.fixedYs, PlacementMode.fixedYCosts);
    }
}
