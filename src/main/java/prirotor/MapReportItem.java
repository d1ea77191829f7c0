package prirotor;

import com.app.logging.Logger;
import prirotor.config.DataListener;
import prirotor.config.DataLoader;

/**
 * Downloads the parts of one route from the route service, each part by its sequence number, and
 * hands the bytes to the part.
 */
final class MapReportItem implements DataListener {
    private static final Logger LOG = Logger.forTag("prirotor.RoutePartQueue");

    private final String seqPathname;
    private final String routeId;

    /**
     * @param seqPathname the service address, ending in '/'
     */
    MapReportItem(final String seqPathname, final String routeId) {
        this.seqPathname = seqPathname;
        this.routeId = routeId;
    }

    final void enqueue(final RoutePart part) {
        DataLoader.getInstance().enqueueUncached(Route.buildUrl(seqPathname, routeId, part.getIndex()), null, false,
                this, part);
    }

    @Override
    public final void onEvent(final Object event, final Object key, final Object detail, final Object data) {
        ((RoutePart) key).loadFrom((byte[]) data);
    }

    @Override
    public final void onFailure(final Object event, final Object key, final Object detail, final String message) {
        LOG.error("Failed to load route part " + ((RoutePart) key).getIndex() + " of " + routeId + ": " + message);
    }
}
