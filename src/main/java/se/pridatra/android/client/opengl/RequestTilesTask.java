/*
 * Background pass that requests map tiles and traffic. Unless a pinch is in progress, it may first
 * zoom to the speed-based scale and stop. Otherwise it asks the tile manager for tiles around the
 * view center. It then drops tileCache entries that are neither visible nor loaded, detaching them
 * from both tile nodes. Afterwards it requests traffic for the screen bounds and schedules a route
 * refresh. Any exception is logged and swallowed, and the result is always null.
 */
package se.pridatra.android.client.opengl;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Iterator;
import java.util.Vector;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.objects.LabelObject;
import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Config;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.util.GridPoint;

final class RequestTilesTask extends AsyncTask
{

    @Override
    protected final Object doInBackground(Object params[])
    {
        // The params must be a Vector[]; only element 0 is used, and it may be null.
        return requestTiles((Vector[])params);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
    }

    @Override
    protected final void onProgressUpdate(Object values[])
    {
    }

    private Long requestTiles(Vector requests[])
    {
        try
        {
            if(AppConfig.debugTiles)
                Log.d("NavigationGLEngine", (new StringBuilder("Tilesap: requesting tiles  pixPerLon ")).append(map.pixelScale).toString());
            Vector vector = requests[0];
            // During a pinch the tile work is skipped, but traffic and route refresh below still
            // run.
            if(!map.scaleDetector.isInProgress())
            {
                Config config = AppServices.config;
                if((vector == null || vector.size() != 0) && map.settings.homeSet)
                {
                    // If speedScale 0.5 is below pixelScale 1.0, the engine zooms to 0.5 and
                    // returns. That early return also skips the traffic request and route refresh.
                    float speedScale = map.getSpeedZoomScale();
                    if(speedScale < map.pixelScale)
                    {
                        map.zoomTo(speedScale, 0);
                        return null;
                    }
                }
                GeoPoint center = map.getCenter();
                // Tiles are only requested for a real center; a NaN coordinate skips the request
                // and pruning.
                if((vector == null || vector.size() > 0) && !Float.isNaN(center.latitude) && !Float.isNaN(center.longitude))
                {
                    Config config2 = AppServices.config;
                    // In hybrid mode, tiles wait until the hybrid map reports ready.
                    if(!map.hybridMode || HybridMap.getInstance().isMapReady())
                    {
                        map.tileManager.request(vector, map.screenWidth, map.screenHeight, map.selectedName, map.pixelScale, center);
                        // Holding the visibleTiles lock keeps the visible set stable while cache
                        // entries are compared against it.
                        synchronized(map.visibleTiles)
                        {
                            // Drop cached tiles that are neither visible nor loaded
                            for(Iterator keyIterator = map.tileCache.keySet().iterator(); keyIterator.hasNext();)
                            {
                                String key = (String)keyIterator.next();
                                boolean keep = false;
                                Iterator visibleIterator = map.visibleTiles.iterator();
                                while(visibleIterator.hasNext())
                                {
                                    GridPoint tile = (GridPoint)visibleIterator.next();
                                    // Cache keys are matched against the key BitmapTile derives
                                    // from each visible grid point.
                                    if(BitmapTile.keyOf(tile).equals(key))
                                    {
                                        keep = true;
                                        break;
                                    }
                                }
                                if(!keep)
                                {
                                    // A key that is not visible is still kept if it is in
                                    // loadedTileKeys.
                                    keep = map.loadedTileKeys.contains(key);
                                    if(!keep)
                                    {
                                        LabelObject label = map.tileCache.remove(key);
                                        if(label != null)
                                        {
                                            // drawLock is held while the label leaves both tile
                                            // nodes; the label is cleared after the lock is
                                            // released.
                                            synchronized(map.drawLock)
                                            {
                                                map.newTilesNode.removeChild(label);
                                                map.oldTilesNode.removeChild(label);
                                            }
                                            label.clearNode();
                                            map.loadedTileKeys.remove(key);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The bounds span the top-left and bottom-right screen corners converted to geographic
            // points.
            BoundingBox bounds = new BoundingBox();
            bounds.extend(map.screenToGeo(0, 0, false));
            bounds.extend(map.screenToGeo(map.screenWidth, map.screenHeight, false));
            map.requestTrafficInfo(bounds, map.panning);
            map.scheduleRouteRefresh();
        }
        catch(Exception exception)
        {
            // Failures are logged only; the task still ends with null.
            AppServices.logger.logError("RequestTilesTask.doInBackground Failed to request map tiles", exception);
        }
        return null;
    }

    private RequestTilesTask(NavigationGLEngine engine)
    {
        super();
        map = engine;
    }

    /**
     * The byte argument is ignored; this overload only delegates to the private constructor.
     */
    RequestTilesTask(NavigationGLEngine engine, byte byte0)
    {
        this(engine);
    }

    final NavigationGLEngine map;
}
