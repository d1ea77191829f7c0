/*
 * Walks a Navigator forward from a start position while the route keeps going straight: turns
 * under 15 degrees, no break in type code, and the same name up to the first '/'. It stops at the
 * route end or once the summed time beyond the start exceeds maxDistance. The constructor aligns
 * the navigator so its anchor is the start and its position the next point. Each step call then
 * advances until one of these conditions ends the run.
 */
package prirotor.route;

public final class RouteWalker implements Stepper {
    private final Navigator navigator;
    private final RoutePosition start;
    private final int maxDistance;

    public RouteWalker(final Navigator navigator, final RoutePosition routePosition, final int maxDistance) {
        super();
        this.navigator = navigator;
        this.maxDistance = maxDistance;
        // The start is kept as a separate copy, so later moves of the caller's position do not
        // affect the distance base or name comparison.
        this.start = new RoutePosition(routePosition);
        navigator.getPosition().copyFrom(routePosition);
        navigator.advance();
    }

    public final boolean step() {
        while (this.navigator.isValid() && this.start.hasSegment()) {
            this.navigator.setActive(true);
            // Reaching the route end counts as a finished step and leaves the navigator active.
            if (this.navigator.getPosition().isAtEnd()) {
                return true;
            }
            // Exceeding the distance limit also returns true, but marks the navigator inactive.
            if (this.navigator.getPosition().getDistance() - this.start.getDistance() > this.maxDistance) {
                this.navigator.setActive(false);
                return true;
            }
            final boolean isBearingOk = Math.abs(this.navigator.computeBearing()) < 15;
            final RoutePosition anchor = this.navigator.getAnchor();
            final RoutePosition position = this.navigator.getPosition();
            boolean typeEquals = true;
            // Differing type codes break the run only when the new type is 10, 11, 12 or 13, or
            // the old type is 10, 11 or 13. Example: anchor 12 with position 7 still counts as
            // equal.
            if (anchor.getTypeCode() != position.getTypeCode()) {

                if (position.getTypeCode() == 12) {
                    typeEquals = false;
                } else if (position.getTypeCode() == 10) {
                    typeEquals = false;
                } else if (position.getTypeCode() == 11) {
                    typeEquals = false;
                } else if (position.getTypeCode() == 13) {
                    typeEquals = false;
                } else if (anchor.getTypeCode() == 10) {
                    typeEquals = false;
                } else if (anchor.getTypeCode() == 11) {
                    typeEquals = false;
                } else if (anchor.getTypeCode() == 13) {
                    typeEquals = false;
                }
            }
            String startName = this.start.getName();
            String positionName = this.navigator.getPosition().getName();
            // Names are cut at the first '/' (code point 47), so only the part before it is
            // compared.
            if (positionName.indexOf(47) >= 0) {
                positionName = positionName.substring(0, positionName.indexOf(47));
            }
            if (startName.indexOf(47) >= 0) {
                startName = startName.substring(0, startName.indexOf(47));
            }
            final boolean nameEquals = positionName.equals(startName);
            if (isBearingOk && typeEquals && nameEquals) {
                this.navigator.advance();
            } else {
                // On any break, the result is whether the navigator still sits on valid segments.
                return this.navigator.isValid();
            }
        }
        // Reached only when the navigator or the start no longer lies on a route segment.
        return false;
    }
}
