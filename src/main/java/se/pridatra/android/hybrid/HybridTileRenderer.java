/*
 * Draws hybrid map tiles on a worker thread that the singleton's constructor starts.
 * requestTiles() fills a queue of tile grid positions under the object's lock, sets the responder
 * and notifies; run() then drains the queue, draws each tile through HybridMap.drawMap and
 * delivers event 32 results, ending each batch with a null result or an error before clearing the
 * responder for the next caller. cancel() only stops tile references from being sent, while
 * shutdown() ends the loop and drops the singleton. findRoute() separately gathers area and road
 * objects around the route into a TileContent, reusing its cached one while it still fits.
 */
package se.pridatra.android.hybrid;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Vector;

import se.pridatra.core.request.Cancellable;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.gps.Core;
import se.pridatra.map.cache.element.TileContent;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.MapType;
import se.pridatra.model.TileRef;
import se.pridatra.palette.api.AppServices;
import se.pridatra.android.client.RoadQueryDelegate;
import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.route.guide.Route;
import se.pridatra.route.guide.RouteNode;
import se.pridatra.util.GridPoint;

public final class HybridTileRenderer implements Runnable, Cancellable
{
	private static final Integer zeroInt = new Integer(0);
	private static final Boolean trueFlag = new Boolean(true);
	private static final Integer zeroIndex = new Integer(0);
	private static HybridTileRenderer instance;


	/**
	 * Grid positions still to draw, shared by requestTiles() and the worker; touched only under
	 * the object's lock.
	 */
	private ArrayList<GridPoint> pendingTiles = new ArrayList<GridPoint>();
	private int tileSize = 256;
	private int minTileX;
	private int maxTileX;
	private int minTileY;
	private int maxTileY;
	private float scale;
	private ResponseListener responder;
	private ClientCallback listener;
	private boolean canceled;
	private boolean stopped;
	private Bitmap tileBitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
	/**
	 * Last result of findRoute(), kept with the route it was built for.
	 */
	private TileContent cachedRoute;
	private Route cachedRouteSource;
	private int counter = 0;

	public static synchronized HybridTileRenderer getInstance()
	{
		if (instance == null)
			instance = new HybridTileRenderer();

		return instance;
	}

	/**
	 * Setting stopped and notifying wakes a waiting worker so its loop ends; clearing instance
	 * makes the next getInstance() build a new renderer with a new thread.
	 */
	public static synchronized void shutdown()
	{
		if (instance != null)
		{
			synchronized (instance)
			{
				instance.canceled = true;
				instance.stopped = true;
				instance.tileBitmap = null;
				instance.notify();
		    }
			instance = null;
		}
	}

	private HybridTileRenderer()
	{
		super();
	    new Thread(this).start();
	}

	public final synchronized boolean hasResponder()
	{
		return (responder != null);
	}

	public final synchronized boolean isAvailable()
	{
		return (HybridMap.getInstance().isMapReady() && !stopped);
	}

	// Takes the first queued tile, or null when the queue is empty
	private synchronized GridPoint nextPendingTile()
	{
		return pendingTiles.isEmpty() ? null : pendingTiles.remove(0);
	}

	// Floor division, so negative pixel coordinates map to negative tile indices
	private int toTileIndex(int index)
	{
		// With tileSize 256: index 255 gives 0, 256 gives 1, -1 gives (-1-255)/256 = -1, -256
		// gives -511/256 = -1, -257 gives -512/256 = -2.
		return (index < 0) ? ((index - tileSize + 1) / tileSize) : (index / tileSize);
	}

	/**
	 * Tile bounds and scale are recomputed and tiles are queued only when no responder is
	 * active or the same responder asks again; other callers are ignored.
	 */
	public final synchronized void requestTiles(GeoPoint center, float figureScale, int width, int height, Vector<GridPoint> tiles, ResponseListener responder, ClientCallback listener)
	{
		// Without a map the request is dropped and no responder is set.
		if (HybridMap.getInstance().hasMap())
		{
	
			if (responder != null && (this.responder == null || this.responder == responder))
			{
				int centerX = BitmapTile.toPixels(center.longitude, figureScale);
				int centerY = BitmapTile.latToPixelY(center.latitude, figureScale);
				// Example: centerX 1000 and width 480 give pixels 760 to 1240, so tiles 2 to 4.
				minTileX = toTileIndex(centerX - (width / 2));
				maxTileX = toTileIndex(centerX + (width / 2));
				minTileY = toTileIndex(centerY - (height / 2));
				maxTileY = toTileIndex(centerY + (height / 2));
				this.scale = figureScale;

				// A given tile list replaces the computed range, though the bounds are still
				// updated; the queue is not cleared, so tiles are appended to any left over.
				if (tiles != null)
				{
					pendingTiles.addAll(tiles);
				}
				else
				{
					for (int i = minTileX; i <= maxTileX; i++)
					{
						for (int j = minTileY; j <= maxTileY; j++)
							pendingTiles.add(new GridPoint(i, j));
					}
				}
				
				AppServices.logger.log("missing hybrid tiles " + pendingTiles.size());
				this.responder = responder;
				this.listener = null;
				// A new request re-enables sending after cancel().
				canceled = false;
				notify();
			}
		}
	}

	@Override
	public final synchronized void cancel()
	{
		AppServices.logger.log("Canceling hybrid drawing");
		canceled = true;
	}

	@Override
	public final void run()
	{
		while (!stopped)
		{
			synchronized (this)
			{
				// Waits only while no responder is set; requestTiles() and shutdown() both notify.
				if (responder == null)
				{
					try
					{
						wait();
					}
					catch (InterruptedException ie)
					{
						// An interrupt ends the loop and restores the thread's interrupt flag.
						stopped = true;
						
						AppServices.logger.log("Something is amiss.. ");
						Thread.currentThread().interrupt();
					}
				}
			}
			
			if (!stopped && responder != null)
			{
				// Raised for the batch and lowered again at the end of each pass.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try
				{
					try
					{
						// The queue is read under the lock one tile at a time, so tiles added by
						// requestTiles() during a batch are drawn in the same batch.
						GridPoint tile;

						while ((tile = nextPendingTile()) != null)
						{
							int x = tile.getX();
							int y = tile.getY();
							// Tile x covers pixels x*256 to (x+1)*256, turned into longitude and
							// latitude at the last requested scale.
							float minLong = BitmapTile.ratio(x * tileSize, scale);
							float maxLong = BitmapTile.ratio((x + 1) * tileSize, scale);
							float minLat = BitmapTile.yToLat(y * tileSize, scale);
							float maxLat = BitmapTile.yToLat((y + 1) * tileSize, scale);
							Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);

							// A tile that drawMap() does not draw sends nothing.
							if (HybridMap.getInstance().drawMap(minLong, maxLong, minLat, maxLat, bitmap))
							{
								MapType[] mapTypes = new MapType[1];
								MapType mapType = new MapType(0, 10.24f, 167772.16f, (short)tileSize);
								mapTypes[0] = mapType;
								// Sent before each tile reference under event 32; slot 9 carries
								// the single map type and the other slots are read by the
								// responder.
								Object[] values = new Object[10];
								values[0] = zeroInt;
								values[1] = trueFlag;
								values[2] = "NAVTEQ";
								values[3] = zeroIndex;
								values[4] = null;
								values[5] = null;
								values[6] = null;
								values[7] = null;
								values[8] = null;
								values[9] = mapTypes;
								
								responder.onResultReceived(null, 32, values);
					
								float centerLong = BitmapTile.ratio((x * tileSize) + (tileSize / 2), scale);
								float centerLat = BitmapTile.yToLat((y * tileSize) + (tileSize / 2), scale);
								// Keyed on the tile centre in integer units of 1e-5 degree, so
								// 59.33 becomes 5933000, and given its own mutable copy of the
								// bitmap.
								BitmapTile bt = new BitmapTile(AppServices.fastMath.toIntRounded(centerLat * 1E5f), AppServices.fastMath.toIntRounded(centerLong * 1E5f), x, y, scale, true, bitmap.copy(Bitmap.Config.RGB_565, true));
								// Marked valid from ten seconds before now.
								bt.validFrom = (int)(System.currentTimeMillis() / 1000) - 10;
								TileRef ref = new TileRef(bt, scale);
								
								boolean cancelSignal = false;
								
								synchronized (this)
								{
									// Cancel is read under the lock and suppresses only the tile
									// reference; the values array is already sent and drawing
									// continues until the queue is empty.
									cancelSignal = canceled;
								}
								if (!cancelSignal)
								{
									AppServices.logger.log("Hybrid sending tile: [" + x + ", " + y + "]");
									responder.onResultReceived(null, 32, ref);
								}
							}
						}
						// A null result ends the batch and is sent even after cancel.
						responder.onResultReceived(null, 32, null);
					}
					catch (Throwable t)
					{
						responder.onRequestError(null, 32, (byte)-1, null);
						AppServices.logger.logError("Send map tiles failed", t);
					}
				}
				finally
				{
					synchronized (this)
					{
						// Clearing the responder lets any caller's next request in and sends the
						// worker back to wait.
						responder = null;
						listener = null;
					}
				}
			}
			else
			{
				try
				{
					// Reached when stopped is set or no responder was found; the loop rechecks
					// after 300 ms.
					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			AppServices.logger.log("Done sending hybrid tiles");
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		}
	}

	/**
	 * Returns a two-slot array with only slot 0 filled.
	 */
	public final TileContent[] findRoute(GeoPoint center, BoundingBox bbox)
	{
		Vector woods = new Vector();
		TileContent mapTile = null;
		Vector roadObjects = new Vector();
		int phase = 0;
		BoundingBox woodBounds = new BoundingBox(bbox);
		Route route = Core.getInstance().navigator.getRoute();

		// A route that has appeared, ended or been replaced invalidates a tile built for the
		// previous one.
		if (route != cachedRouteSource && cachedRoute != null)
		{
			cachedRoute.release();
			cachedRoute = null;
		}
		cachedRouteSource = route;
		mapTile = cachedRoute;

		if (mapTile != null)
		{
			// The cache is reused when it covers bbox, or when it overlaps and its centre lies
			// within half of half its smaller side; bounds 1000 by 600 give (600/2)*0.5 = 150.
			if (mapTile.bounds.encloses(bbox))
			{
				TileContent[] result = new TileContent[2];
				
				result[0] = mapTile;
				
				return result;
			}
			else if (mapTile.bounds.intersects(bbox))
			{
				int width = (int)(mapTile.bounds.maxLongitude - mapTile.bounds.minLongitude);
				int height = (int)(mapTile.bounds.maxLatitude - mapTile.bounds.minLatitude);
			
				double minDistanceToCenter = ((width > height) ? (height / 2) : (width / 2)) * 0.5;

				if (mapTile.bounds.getCenter().distanceTo(center) < minDistanceToCenter)
				{
					TileContent[] result = new TileContent[2];
					
					result[0] = mapTile;
					
					return result;
				}
			}
		}

		// Area layers go into woods first; phase records their count so hasNewObjects shows
		// whether the road query added to woods.
		HybridMap.getInstance().getMapObjects(woodBounds, bbox, "Woodland", 3, woods);
		HybridMap.getInstance().getMapObjects(woodBounds, bbox, "Water", 5, woods);
		HybridMap.getInstance().getMapObjects(woodBounds, bbox, "Building", 7, woods);
		phase = woods.size();

		RouteNode[] routeNodes;
		int segment;
		int length;
		int count;
		
		if (route != null)
		{
			routeNodes = route.points;
			segment = Core.getInstance().navigator.getRouteIndex();
			length = segment;
			
			// Walks back from the current route index while points lie in bbox, and count walks
			// forward; with index 40 and points 35 to 48 inside, length is 34 and count 49.
			while (length > 0 && bbox.contains(route.getPoint(length)))
				length--;

			count = segment;
	
			while (count < routeNodes.length && bbox.contains(route.getPoint(count)))
				count++;

			HybridMap.getInstance().getRoadObjects(woodBounds, bbox, "Road", woods, roadObjects, routeNodes, length, count, route.finished ? 10 : 30);
		}
		else
		{
			HybridMap.getInstance().getRoadObjects(woodBounds, bbox, "Road", woods, null, null, 0, 0, 0);
		}

		boolean hasNewObjects = (phase < woods.size());

		((RoadQueryDelegate)AppServices.locator).rememberPosition(center, hasNewObjects);
		
		mapTile = new TileContent();
		
		int woodCount = woods.size();
		int roadCount = roadObjects.size();

		// Area objects come first, then road objects.
		mapTile.elements = new Object[woodCount + roadCount];
		mapTile.bounds = woodBounds;
		mapTile.count = (short)mapTile.elements.length;
		
		for (int i = 0; i < woodCount; i++)
			mapTile.elements[i] = woods.elementAt(i);
	
		for (int i = 0; i < roadCount; i++)
			mapTile.elements[woodCount + i] = roadObjects.elementAt(i);
		
		// Cached for the next call, together with the route stored above.
		cachedRoute = mapTile;
		TileContent[] result = new TileContent[2];
		
		result[0] = cachedRoute;
		return result;
	}
}
