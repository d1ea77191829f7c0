/*
 * Places a text label along a projected polyline. prepare picks a stretch of the line about as
 * long as the text and scores how straight it is. tryPlace turns that stretch into a centered,
 * rotated placement and accepts it only when the placer finds no overlap. When the line itself is
 * too short or too curved, tryLink follows neighbouring lines that share an endpoint to lengthen
 * the stretch; it finds them through the placer and remembers them in prev and next. Labels used
 * this way are marked linked and are hidden once this label is placed. prepare must run before
 * tryPlace, which relies on the endpoints, lengthSq and maxDevSq that prepare sets.
 */
package prirotor.label;

import prirotor.PointArray;
import prirotor.config.Geometry;

public final class LinearLabel extends AbstractLabel {

    /**
     * Projected vertices of the line in drawing order.
     */
    PointArray points;

    /**
     * Squared distance between the first and last vertex of the whole line, set by prepare.
     */
    private int lengthSq;

    /**
     * Largest squared perpendicular distance of an interior vertex from the chosen chord, set by
     * prepare.
     */
    private int maxDevSq;

    /**
     * Neighbouring line joined at the first vertex once found; the link is also recorded on the
     * neighbour.
     */
    private LinearLabel prev;

    /**
     * Neighbouring line joined at the last vertex once found.
     */
    private LinearLabel next;

    /**
     * Marks a neighbour already consumed during a tryLink walk; propagateHidden clears it again.
     */
    boolean linked = false;

    public LinearLabel(PointArray points, short width, short height, String text, short layer, PlacementMode mode) {
        this.points = points;
        // In this label type, priority holds the text width and size holds the text height.
        this.priority = width;
        this.size = height;
        this.text = text;
        this.layer = layer;
        this.mode = mode;
    }

    @Override
    public final void prepare(LabelPlacer placer) {
        // The chosen stretch should span 90% of the text width; for example, width 100 gives a
        // threshold of 90, so a squared chord of 8100.
        int threshold = priority*9/10;

        // find the longest segment
        int totalOffset;
        int startIndex, endIndex;
        startIndex = endIndex = 0;
        int totalDistSq;
        int maxThresholdSq = threshold*threshold;
        int maxDistSq = 0;
        // The strict comparison keeps the first of several equally long segments.
        for (int i = 1; i < points.getCount(); i++) {
            totalDistSq = pointDistanceSq(points, i - 1, i);
            if (totalDistSq > maxDistSq) {
                startIndex = i - 1;
                maxDistSq = totalDistSq;
            }
        }
        endIndex = startIndex + 1;

        // add points from both ends
        maxDistSq = pointDistanceSq(points, startIndex, endIndex);
        // The stretch grows at its end first, then at its start, one vertex per side per round,
        // until its chord reaches the threshold or covers the whole line.
        while (maxDistSq < maxThresholdSq && (endIndex < points.getCount() - 1 || startIndex > 0)) {
            if (endIndex < points.getCount() - 1) {
                endIndex++;
                maxDistSq = pointDistanceSq(points, startIndex, endIndex);
            }
            if (maxDistSq >= maxThresholdSq || startIndex == 0) break;
            startIndex--;
            maxDistSq = pointDistanceSq(points, startIndex, endIndex);
        }

        int [] start = new int[2];

        start[0] = startIndex;
        start[1] = endIndex;
        startIndex = start[0];
        endIndex = start[1];
        // The stretch's first and last vertices go into left/top and right/bottom, so these fields
        // hold chord endpoints rather than a box.
        left = points.getX(start[0]);
        top = points.getY(start[0]);
        right = points.getX(start[1]);
        bottom = points.getY(start[1]);

        int t;
        // With overlap allowed, the endpoints are swapped so that left is never greater than
        // right.
        if (mode.isOverlapAllowed()) {
            if (right < left) {
                t = right;
                right = left;
                left = t;
                t = bottom;
                bottom = top;
                top = t;
            }
        }

        int weightedDistSq;
        maxDevSq = 0;
        // For each interior vertex, the squared perpendicular distance is the squared cross
        // product of chord and offset divided by the chord's squared length; a zero-length chord
        // falls back to the squared distance from its start.
        for (int i = startIndex + 1; i < endIndex; i++) {
            t = points.getX(i); int px = t;
            t = points.getY(i); int py = t;
            t = points.getX(startIndex); int mx = t;
            t = points.getY(startIndex); int my = t;
            t = points.getX(endIndex); int tx = t;
            t = points.getY(endIndex); int ty = t;

            t = ty - my; int dy = t;
            t = tx - mx; int dx = t;
            // normal of line(mx, my, tx, ty)
            dy = -dy;
            weightedDistSq = dy*dy + dx*dx;
            int ox = px - mx;
            int oy = py - my;
            if (weightedDistSq == 0) {
                totalDistSq = ox*ox + oy*oy;
            } else {
                totalDistSq = ox*dy + oy*dx;
                totalDistSq = totalDistSq*totalDistSq/weightedDistSq;
            }
            if (totalDistSq > maxDevSq) maxDevSq = totalDistSq;
        }

        t = points.getX(points.getCount() - 1) - points.getX(0); totalOffset = t;
        t = points.getY(points.getCount() - 1) - points.getY(0); int totalLength = t;
        // This is measured over the whole line, not over the chosen stretch.
        lengthSq = totalLength*totalLength + totalOffset*totalOffset;

        int relScale = 0;
        if (priority > 0) {
            // Squared line length as a percentage of the squared text width; for example, length
            // 200 and width 100 give 400.
            relScale = 100*lengthSq/(priority*priority);
        }
        // The score rises with relative length and falls by five per unit of squared deviation.
        kind = relScale - 5*maxDevSq;
        if (placer.isViewOptimized() && (placer.isOutside(left, top) || placer.isOutside(right, bottom))) {
            // With view optimization, a chord endpoint outside the placer drops the length term
            // and leaves -5*maxDevSq.
            kind -= relScale;
        }
    }

    @Override
    public final boolean tryPlace(int index, LabelPlacer placer, int tryNo) {
        // tryNo -1 is what PointLabel passes to a displaced label; line labels never accept it,
        // nor lines whose ends lie within two units of each other.
        if (tryNo == -1 || lengthSq <= 4) return false;

        boolean success = true;
        int tryLen = priority*priority;
        // A line at least as long as the text and deviating less than the text height is used as
        // is; otherwise tryLink tries to extend the chord using connected lines.
        if (! (lengthSq >= tryLen && maxDevSq < size)) {
            int [] tl = new int[2];
            tl[0] = left;
            tl[1] = top;
            int [] br = new int[2];
            br[0] = right;
            br[1] = bottom;

            success = tryLink(placer, this, true, tl, this, false, br);
            if (success) {
                // Extended endpoints are kept only when linking succeeded.
                left = tl[0];
                top = tl[1];
                right = br[0];
                bottom = br[1];
            }
        }

        if (success) {
            int dx = right - left;
            int dy = bottom - top;
            int dist = (int)Math.sqrt(dx*dx + dy*dy);
            if (dist == 0) dist = 1;
            // Percentage of the chord to cut from each end so that the rest matches the text
            // width; a chord of 200 with width 100 gives 25, moving each end in by 50. A chord
            // shorter than the text gives a negative value and pushes the ends outward.
            int toRemove = 100*(dist - priority)/2/dist;
            left += dx*toRemove/100;
            top += dy*toRemove/100;
            right -= dx*toRemove/100;
            bottom -= dy*toRemove/100;

            int t;
            if (mode.isOverlapAllowed()) {
                if (right < left) {
                    t = right;
                    right = left;
                    left = t;
                    t = bottom;
                    bottom = top;
                    top = t;
                }
            }

            originX = (left + right)/2;
            originY = (top + bottom)/2;

            // baseline angle in tenths of a degree
            double alpha = 0;
            double y = top - bottom;
            double x = right - left;
            // The tiny term keeps both denominators above zero even when the chord has no length.
            double apx = Math.abs(y) + 0.0000000001;
            // The ratio form stands in for an angle over |y|: x=100, y=0 gives 0; x=100, |y|=100
            // gives pi/4; x=0 gives pi/2.
            if (x >= 0) {
                // angle approximation for x >= 0
                alpha = Math.PI/4 - (x - apx)/(x + apx)*(Math.PI/4);
            } else {
                // angle approximation for x < 0
                alpha = 3*Math.PI/4 - (x + apx)/(apx - x)*(Math.PI/4);
            }
            // The angle is stored in tenths of a degree, so 45 degrees becomes 450; its sign
            // follows top minus bottom.
            spacing = (short)(alpha*(180/Math.PI*10.0));
            if ((y < 0)) spacing = (short)-spacing;

            if (placer.isStrictlyInside()) {
                int minY = Math.min(top, bottom);
                int maxY = Math.max(top, bottom);
                // Strict placement hides the label when the chord's box, widened by half the text
                // height on every side, falls outside the placer's area.
                if (placer.isOutsideBox(left - size/2, minY - size/2, right + size/2, maxY + size/2)) {
                    hidden = true;
                    return false;
                }
            }

            int limit = size/(placer.getTryMode()/2);
            int x1 = left;
            int y1 = top;
            int x2 = right;
            int y2 = bottom;
            short minSize = size;

            dy = y2 - y1; dx = x2 - x1;
            int req = limit*limit;
            int r = 1;
            int d = 0;
            // For example, dx = dy = 300 with limit 50 gives r = 5: one part of 60 by 60 yields
            // 1800, which is at most 2500, while 75 by 75 at r = 4 yields 2812.
            int ax = 0, ay = 0;
            // smallest number of parts whose projected step fits into the limit
            do {
                ax = dx/r;
                ay = dy/r;
                // The products go through long so that the fourth powers cannot overflow an int.
                d = (int)((long)ax*ax*ay*ay/((long)ax*ax + (long)ay*ay));
                if (d <= req) {
                    candidateCount = (byte)r;
                    break;
                }
                r++;
            } while (true);

            // On overlap, the walk over linked neighbours clears linked and unhides them; on
            // success it hides them, and this label is then shown, registered and allowed to hide
            // nearby duplicates.
            if (placer.overlapsAny(this)) {
                success = false;
                propagateHidden(false);
            } else {
                propagateHidden(true);
                hidden = false;
                String text = this.text;
                short layer = this.layer;
                placer.hideNearbyDuplicates(index, text);
                placer.addPlaced(this);
            }
        }

        return success;
    }

    /**
     * Walks forward through next in a loop and backward through prev by recursion, visiting only
     * linked neighbours; the starting label is always updated. Clearing linked before the
     * recursion keeps the walk from returning to a label it already visited.
     */
    private void propagateHidden(boolean hidden) {
        LinearLabel current = this;
        do {
            current.linked = false;
            current.hidden = hidden;
            if (current.prev != null && current.prev.linked) {
                current.prev.propagateHidden(hidden);
            }
            if (current.next != null && current.next.linked) {
                current = current.next;
            } else {
                break;
            }
        } while (true);
    }

    /**
     * Extends one chord endpoint, cd, along the neighbour joined at from's start when forward is
     * true, or at its end otherwise. to and tlForward describe the other endpoint, ab, which is
     * tried next, so calls alternate between the two ends. Returns true once the chord reaches the
     * text width or could be stretched enough; the new endpoints are written back into the arrays.
     */
    private boolean tryLink(LabelPlacer placer, LinearLabel from, boolean forward, int [] tl, LinearLabel to, boolean tlForward, int [] br) {
        int [] cd = tl;
        int [] ab = br;
        LinearLabel test = null;
        boolean success;
        if (forward) {
            // A known neighbour that is hidden or already used offers no candidate.
            if (from.prev != null && (from.prev.hidden || from.prev.linked))  {

            } else if (from.prev == null) {
                // The first lookup asks the placer for a line sharing this vertex and links both
                // ways; which end of the neighbour is linked depends on whether its first vertex
                // is the shared one.
                test = placer.findSharedLine(from.points.getX(0), from.points.getY(0), this);
                if (test != null) {
                    from.prev = test;
                    if (test.points.getX(0) == from.points.getX(0) && test.points.getY(0) == from.points.getY(0)) {
                        test.prev = from;
                    } else {
                        test.next = from;
                    }
                }

                if (test != null && (test.hidden || test.linked)) {
                    test = null;
                }
            } else {
                // reuse prev if possible
                test = from.prev;
                if (test.hidden || test.linked) {
                    test = null;
                }
            }
        } else {
            if (from.next != null && (from.next.hidden || from.next.linked)) {

            } else if (from.next == null) {
                test = placer.findSharedLine(from.points.getX(from.points.getCount() - 1), from.points.getY(from.points.getCount() - 1), this);

                if (test != null) {
                    from.next = test;
                    if (test.points.getX(0) == from.points.getX(from.points.getCount() - 1) && test.points.getY(0) == from.points.getY(from.points.getCount() - 1)) {
                        test.prev = from;
                    } else {
                        test.next = from;
                    }
                }

                if (test != null && (test.hidden || test.linked)) {
                    test = null;
                }
            } else {
                // reuse next if possible
                test = from.next;
                if (test.hidden || test.linked) {
                    test = null;
                }
            }
        }

        if (test == null) {
            if (to == null) {
                success = false;
            } else {
                // With nothing to follow at this end, the other end gets its turn, with no further
                // end to alternate to.
                success = tryLink(placer, to, tlForward, br, null, true, tl);
            }
            // If neither end extends, a chord of at least about 35% of the text width is still
            // accepted after cd is pushed outward by a quarter of the chord; for example, width
            // 100 needs a squared chord of 1250.
            if (! success && squaredDistance(cd, ab) < priority*priority*2/16) {
                success = false;
            } else if (! success && squaredDistance(cd, ab) >= priority*priority*2/16) {
                int dx = ab[0] - cd[0];
                int dy = ab[1] - cd[1];
                cd[0] = cd[0] - dx/4;
                cd[1] = cd[1] - dy/4;
                success = true;
            }
        } else {
            // testForward is true when the neighbour's first vertex is the shared point, so its
            // vertices are walked from index 1 upward; otherwise they are walked from the
            // second-last vertex down.
            boolean testForward = test.prev == from;
            int count = test.points.getCount();
            // Following stops at the first vertex farther from this label's chord than this bound;
            // before that, cd moves onto each vertex, and the walk ends early once the chord
            // reaches the text width.
            int maxDistSq = size*size/4;
            int x = 0, y = 0;
            LinearLabel follow = test;
            if (testForward) {
                for (int k = 1; k < count; k++) {
                    x = test.points.getX(k);
                    y = test.points.getY(k);
                    if (Geometry.distanceToSegment(x, y, left, top, right, bottom) > maxDistSq) {
                        follow = null;
                        break;
                    }
                    cd[0] = x;
                    cd[1] = y;
                    if (squaredDistance(cd, ab) >= priority*priority) {
                        return true;
                    }
                }
            } else {
                for (int k = count - 2; k >= 0; k--) {
                    x = test.points.getX(k);
                    y = test.points.getY(k);
                    if (Geometry.distanceToSegment(x, y, left, top, right, bottom) > maxDistSq) {
                        follow = null;
                        break;
                    }
                    cd[0] = x;
                    cd[1] = y;
                    if (squaredDistance(cd, ab) >= priority*priority) {
                        return true;
                    }
                }
            }
            // The neighbour is marked as used either way, so later calls skip it; the walk goes on
            // only if there is a line to follow or another end pending.
            success = (follow != null || to != null);
            test.linked = true;
            if (! success) return false;
            if (to == null) {
                // Continue from the far end of the neighbour just walked.
                success = tryLink(placer, follow, ! testForward, cd, null, tlForward, ab);
            } else {
                // Otherwise switch to the other end, queueing the neighbour as the next line for
                // this end.
                success = tryLink(placer, to, tlForward, ab, follow, ! testForward, cd);
            }
        }
        return success;
    }

    private static int squaredDistance(int [] a, int [] b) {
        int dx = b[0] - a[0];
        int dy = b[1] - a[1];
        return dx*dx + dy*dy;
    }

    /**
     * Squared distance between vertices i and j.
     */
    private static final int pointDistanceSq(PointArray ring, int i, int j) {
        int y = ring.getX(j);
        int x = ring.getY(j);
        y = ring.getX(i) - y;
        x = ring.getY(i) - x;
        return y*y + x*x;
    }
}
