/*
 * Requests a route from the server without caching. On success it builds a Route from the returned
 * bytes and hands it to the caller's listener. Failures reach the listener with no detail. The
 * base URL is normalised to end in a slash so the request path can be appended directly.
 */
package prirotor;

import java.io.IOException;
import prirotor.config.DataListener;
import prirotor.config.DataLoader;

public final class RouteFetcher {
    final String baseUrl;
    private final String key;
    final double originX, originY;

    public RouteFetcher(String baseUrl, String key, double originX, double originY) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.key = key;
        this.originX = originX;
        this.originY = originY;
    }

    // loads the route from the server, then passes the new route or the failure to the listener
    public final void fetchRoute(final String routeId, final RouteListener listener) {
            DataListener count = new
                DataListener() {
                    @Override
                    public final void onEvent(Object httpCallback, Object url, Object bitmap, Object data) {
                        // The response bytes arrive as the fourth callback argument.
                        Route route = new Route(baseUrl, routeId, originX, originY, (byte[])data);
                        listener.onLoaded(route);
                    }
                    @Override
                    public final void onFailure(Object url, Object t, Object callback, String message) {
                        new IOException(message);
                        listener.onFailure();
                    }
                };
        DataLoader.getInstance().enqueueUncached(Route.buildUrl(baseUrl, routeId, -1), null, false, count, null);
    }
}
