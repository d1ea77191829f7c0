package se.pridatra.core.request;

import se.pridatra.map.cache.element.TileContent;
import se.pridatra.route.guide.Route;

/**
 * Receives a route request's route, its ids and the vector maps along it, as they arrive.
 */
public interface RouteCallback extends ResponseListener {
    /** The map counts of a route about to be loaded. */
    public void onRouteLoad(Route route, short totalMaps, short reusedMaps, short missingMaps);

    public void onRouteIds(Route route, long[] ids);

    /** One map of the route; false when no more maps are wanted. */
    public boolean onMapReceived(Route route, TileContent map, int index, short reusedMaps, short missingMaps);
}
