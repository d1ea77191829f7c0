/*
 * Draws a route from a route server as stroked polylines, with optional pin images at its start
 * and end. The constructor builds the fetcher and, when a route id is configured, fetches it
 * asynchronously; the callback installs it through setRoute. draw picks a route level from the map
 * scale, loads missing parts inside the view box and strokes the loaded ones. Pin images arrive
 * through onEvent, keyed by the tags given to the image cache.
 */
package prirotor.map;

import com.app.logging.Logger;
import prirotor.PointArray;
import prirotor.Route;
import prirotor.RouteFetcher;
import prirotor.RouteListener;
import prirotor.RoutePart;
import prirotor.RouteTracker;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.config.DataListener;
import prirotor.config.ImageCache;
import prirotor.map.draw.BitmapImage;
import prirotor.map.draw.CanvasPainter;

/**
 * Draws a route fetched from a route server, with optional start and end images.
 */
public final class RouteLayer extends Layer implements DataListener {

	final static Logger log = Logger.forTag("prirotor.map.RouteLayer");
	
	private BitmapImage startImage, endImage;
	private Route route;
	private double scale = 1.0d;
	private RouteFetcher routeService;
	private final int lineWidth;
	private final int lineColor;
	private final int outlineColor;

	public RouteLayer(Config conf) throws ConfigException {
		super(conf);
		String url = conf.getString("serverUrl", null);
		
		// Without serverUrl, the address is built as url, "/", servername and "/", e.g. base "srv"
		// gives "srv/RaveGeoRouteServer10/".
		if(url==null)
			url = conf.getString("url", "") + "/" + conf.getString("servername","RaveGeoRouteServer10") + "/";
		
		String protocol = conf.getString("scheme",null);

		// Coordinate factors for the fetcher default to 1e-5 on both axes.
		double lonFactor = conf.getDouble("xFactor", 1e-5d);
		double latFactor = conf.getDouble("yFactor", 1e-5d);
		routeService = new RouteFetcher(url,protocol,lonFactor,latFactor);

		lineWidth = conf.getInt("width", 1);
		lineColor = StyleParser.parseColor(conf, "color", 0xFF0000);
		outlineColor = 0;

		final String routeId = conf.getString("routeId", "");

		// The id defaults to an empty string, so a fetch starts only when routeId is configured.
		if(routeId!=null && !routeId.equals("")) {
			routeService.fetchRoute(routeId, new RouteListener() {
					@Override
					public final void onLoaded(Route r) {
						setRoute(r, null);
					}

					@Override
					public final void onFailure() {
						log.error("Could not create route with id = " + routeId);
					}
				}
				);
		}

		String img = conf.getString("startImage", "");

		// The tags passed here are the keys onEvent and onFailure compare against to tell start
		// and end images apart.
		if (img.length() > 0)
			ImageCache.getInstance().load(img, img, (byte) 1, this, "i:pinlime.png");

		img = conf.getString("endImage", "");

		if (img.length() > 0)
			ImageCache.getInstance().load(img, img, (byte) 1, this, "i:pinred.png");
	}

	/**
	 * Returns the common horizontal scale.
	 * @return a horizontal scale
	 */
	@Override
	public final double getScaleX() {
		return scale;
	}

	/**
	 * Returns the common vertical scale.
	 * @return A vertical scale
	 */
	@Override
	public final double getScaleY() {
		return scale;
	}

	public final void setRoute(Route route, RouteTracker tracker) {
		this.route = route;
		new RouteTracker(this.route);
	}

	private void drawImage(CanvasPainter buff, BitmapImage image, int x, int y) {
		int[] p = new int[2];

		transformPoint(x, y, p);
		buff.drawImage(image, p[0], p[1], 3);
	}

	@Override
	public final synchronized void draw(CanvasPainter buff) {
		if (route == null)
			return;

		// min x, min y, max x, max y
		int[] bounds = new int[4];
		// Viewport first, then bounds, filling min x, min y, max x, max y.
		getProjection().getViewport(bounds);
		getProjection().getBounds(bounds);

		int[] minXY = new int[] {bounds[0], bounds[1]};
		int[] maxXY = new int[] {bounds[2], bounds[3]};

		// Locking the route keeps part loading and part reads from interleaving with other code
		// that locks the same route.
		synchronized (route) {
			// Scales below 250000 use route level 0 and larger ones level 1, e.g. 100000 gives
			// level 0.
			int level = getProjection().getScale() < 250000? 0: 1;

			// draw route
			int partCount = route.getLevelCount(level);

			for(int i = 0; i < partCount; ++i) {
				RoutePart part = route.getPart(level, i, false);

				// A missing part triggers loading of all parts in the view box at this level; it
				// is skipped now and drawn in a later call once loaded.
				if(part == null)
					route.loadPartsInBox(level, minXY[0], minXY[1], maxXY[0], maxXY[1]);
				else {
					int xs[] = part.getXs();
					int ys[] = part.getYs();
					
					buff.setColor(lineColor);

					if(xs.length != 0) {
						int[] firstPoint = new int[] {0,0};
						
						transformPoint(xs[0],ys[0],firstPoint);
						
						int[] point = new int[] {0,0};
						PointArray polyline = new PointArray();
						polyline.setDimension(2);
						// The polyline is sized to the part's point count and gets its first point
						// from the already transformed firstPoint.
						polyline.setCount(xs.length);
						polyline.setPoint(0, firstPoint);
	
						for(int j = 1; j < xs.length; ++j)  {
							transformPoint(xs[j],ys[j],point);
							polyline.setPoint(j,point);
						}
	
						buff.setColor(lineColor);
						buff.setStrokeWidth(lineWidth);
						buff.strokePolyline(polyline);
												
						// A thin second stroke in outlineColor is drawn over the wide line only
						// when the width exceeds 1 and the outline color is nonzero.
						if(lineWidth > 1 && outlineColor != 0) {
							buff.setColor(outlineColor);
							buff.setStrokeWidth(1);
							buff.strokePolyline(polyline);
						}
	
						// Pins attach to the first point of part 0 and the last point of the last
						// part, and only when that part is loaded.
						if (startImage != null && i == 0)
							drawImage(buff, startImage, xs[0], ys[0]);
						
						if (endImage != null && i == partCount-1)
							drawImage(buff, endImage, xs[xs.length-1],ys[ys.length-1]);
					}
				}
			}
		}
	}
	
	@Override
	public final boolean isReady() {
		// Always false for this layer.
		return false;
	}

	@Override
	public final void update(boolean advice, DataListener dest) {
	}

	private void transformPoint(int x,int y, int[] dst) {
		dst[0] = x;
		dst[1] = y;
		
		// Projects the point in place, using the same array as source and destination.
		getProjection().project(dst, dst);
	}

	@Override
	public final void onEvent(Object src, Object key, Object srcUrl, Object payload) {
		// Keys are compared by reference with the same string literals passed as tags to the image
		// cache.
		if (key == "i:pinlime.png")
			startImage = (BitmapImage) payload;
		else if (key == "i:pinred.png")
			endImage = (BitmapImage) payload;
	}

	@Override
	public final void onFailure(Object src, Object key, Object tag, String message) {
		// A failed pin falls back to the other pin's image, which may itself still be null.
		if (key == "i:pinlime.png")
			startImage = endImage;
		else if (key == "i:pinred.png")
			endImage = startImage;
	}
}
