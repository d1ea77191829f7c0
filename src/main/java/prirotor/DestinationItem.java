package prirotor;

/**
 * Reads route totals for the route cursors in prirotor.route.
 */
public final class DestinationItem {
    private DestinationItem() {
    }

    /**
     * The accumulated time from the start of the route to the end of the given level zero part.
     */
    public static int getAccumulatedTime(final Route route, final int index) {
        return route.getAccumulatedTime(index);
    }
}
