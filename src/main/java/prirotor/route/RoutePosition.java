/*
 * Acts as a cursor on level 0 of a Route: a segment index, a point index within that segment, and
 * an offset from 0 to 10000 giving a fraction of that point's time. advance moves point by point
 * across segments and parks at offset 10000 at the final point. Queries read the current RoutePart
 * fetched from the route on each call. Most queries throw IllegalStateException when the segment
 * does not exist.
 */
package prirotor.route;

import prirotor.DestinationItem;
import prirotor.Route;
import prirotor.RoutePart;

public final class RoutePosition {
    private int segment;
    private int point;
    private int offset;
    private RoutePart segmentCache;
    private boolean started;
    final Route route;

    RoutePosition(final RoutePosition routePosition) {
        super();
        this.segmentCache = null;
        this.route = routePosition.route;
        this.setPosition(0, 0, 0);
        this.started = true;
        this.copyFrom(routePosition);
    }

    /**
     * The position always starts at segment 0, point 0, offset 0; the segment, point and offset
     * arguments are not read.
     */
    public RoutePosition(final Route route, final int segment, final int point, final int offset) {
        super();
        this.segmentCache = null;
        this.route = route;
        this.setPosition(0, 0, 0);
        this.started = true;
    }

    public final boolean hasSegment() {
        return this.segmentAt(this.segment) != null;
    }

    public final void copyFrom(final RoutePosition routePosition) {
        this.setPosition(routePosition.segment, routePosition.point, routePosition.offset);
    }

    private void setPosition(final int segment, final int point, final int offset) {
        this.segmentCache = null;
        this.segment = segment;
        this.point = point;
        this.offset = offset;
    }

    /**
     * Returns false without moving when there is no current segment.
     */
    final boolean advance() {
        boolean moved = false;
        if (this.hasSegment()) {
            this.segmentCache = null;
            this.offset = 0;
            // Moves to the next point in the segment; otherwise, if a later segment exists, to
            // point 0 of that segment.
            if (this.point + 1 < this.currentSegment().getCount()) {
                ++this.point;
            } else if (this.segment < this.route.getLevelCount(0) - 1) {
                this.point = 0;
                ++this.segment;
            } else if (this.offset < 10000L) {
                this.offset = 10000;
            }
            moved = this.hasSegment();
        }
        return moved;
    }

    private RoutePart currentSegment() {
        final RoutePart currentSegment = this.segmentAt(this.segment);
        if (currentSegment == null) {
            throw new IllegalStateException("Position is not ready.");
        }
        return currentSegment;
    }

    /**
     * A null part means the index is past the route, which is what hasSegment tests.
     */
    private RoutePart segmentAt(final int segment) {
        return this.route.getPart(0, segment, true);
    }

    /**
     * Returns -1 when there is no current segment instead of throwing.
     */
    public final short getTypeCode() {
        short typeCode;
        if (!this.hasSegment()) {
            typeCode = -1;
        } else {
            typeCode = this.currentSegment().getType(this.point);
        }
        return typeCode;
    }

    public final String getName() {
        return this.currentSegment().getName(this.point);
    }

    public final boolean isAtEnd() {
        // True only at the last point of the last segment after advance has parked the offset at
        // 10000.
        return this.segment >= this.route.getLevelCount(0) - 1 && this.point >= this.currentSegment().getCount() - 1 && this.offset == 10000L;
    }

    /**
     * Adds the time accumulated up to the previous segment, the times of earlier points in this
     * segment, and offset/10000 of the current point's time. Example: 120 accumulated, point times
     * 10, 20, 30, point 2, offset 5000 gives 120+10+20+15 = 165.
     */
    public final int getDistance() {
        int total;
        if (this.segment == 0) {
            total = 0;
        } else {
            total = DestinationItem.getAccumulatedTime(this.route, this.segment - 1);
        }
        final RoutePart currentSegment = this.currentSegment();
        for (int i = 0; i < this.point; ++i) {
            total += currentSegment.getTime(i);
        }
        return (int) (total + currentSegment.getTime(this.point) * this.offset / 10000L);
    }

    /**
     * getX is the current point's start direction and getY its end direction; Navigator compares
     * them as angles.
     */
    final int getX() {
        return this.currentSegment().getStartDirection(this.point);
    }

    final int getY() {
        return this.currentSegment().getEndDirection(this.point);
    }

    public final String toString() {
        // Calls getX and getY, so it throws when there is no current segment.
        return this.segment + ", " + this.point + ", " + this.offset + ", " + this.getX() + ", " + this.getY();
    }
}
