/*
 * Tracks three consecutive route positions: anchor is the previous point, position the current one
 * and lookahead the next. advance shifts all three forward together. computeBearing gives the turn
 * between the anchor's end direction and the next start direction, and isValid reports whether all
 * three still lie on a route segment.
 */
package prirotor.route;

import prirotor.Route;

public final class Navigator {
    private final RoutePosition position;
    private final RoutePosition anchor;
    private final RoutePosition lookahead;

    public Navigator(final Route route) {
        this.position = new RoutePosition(route, 0, 0, 0);
        // Both copies start at segment 0, point 0, offset 0, matching position.
        this.anchor = new RoutePosition(this.position);
        this.lookahead = new RoutePosition(this.position);
    }

    final void advance() {
        this.anchor.copyFrom(this.position);
        this.position.advance();
        this.lookahead.copyFrom(this.position);
        // lookahead is re-derived from position each time, so it stays one point ahead.
        this.lookahead.advance();
    }

    public final int computeBearing() {
        // At type code 11, the turn is measured to the lookahead's start direction instead of the
        // current one.
        if (this.position.getTypeCode() == 11) {
            return angleDelta(this.lookahead.getX());
        }
        return angleDelta(this.position.getX());
    }

    private int angleDelta(final int towardNext) {
        // The result is normalised to the range (-180, 180]. Example: direction 10 after an anchor
        // ending at 350 gives -340, then +360, which is 20.
        int delta = towardNext - this.anchor.getY();
        if (delta > 180) {
            delta -= 360;
        }
        if (delta <= -180) {
            delta += 360;
        }
        return delta;
    }

    public final RoutePosition getPosition() {
        return this.position;
    }

    final RoutePosition getAnchor() {
        return this.anchor;
    }

    public final String toString() {
        final StringBuffer out = new StringBuffer().append("anchor: " + this.anchor.toString());
        out.append(", position: " + this.position.toString() + ", " + this.computeBearing());
        return out.toString();
    }

    final void setActive(final boolean b) {
        this.active = b;
    }

    public final boolean isValid() {
        return this.anchor.hasSegment() && this.position.hasSegment() && this.lookahead.hasSegment();
    }

    /**
     * The field initialiser runs before the constructor body, so every navigator starts active.
     */
    private boolean active = true;
}
