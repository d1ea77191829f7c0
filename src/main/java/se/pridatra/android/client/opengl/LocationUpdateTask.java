/*
 * Background step for a tile that has finished loading. It takes the first TileRef passed in and
 * ignores it if it has no tile. Otherwise it stamps the tile with the current time and may rescale
 * the tile's origin. It clears the map cache on a tile-size mismatch and may adopt the tile's
 * scale as the engine scale. Finally it hands the tile to the engine.
 */
package se.pridatra.android.client.opengl;

import android.os.AsyncTask;

import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapTile;
import se.pridatra.model.MapType;
import se.pridatra.model.TileRef;

/** Task to update the map asynchronously */
final class LocationUpdateTask extends AsyncTask
{

    @Override
    protected final Object doInBackground(Object refs[])
    {
        // The params array must really be a TileRef[], or this cast fails; only element 0 is used.
        TileRef ref = ((TileRef[])refs)[0];
        MapTile tile = ref.getTile();
        if(tile != null)
        {
            // The sort key is the current wall-clock time in milliseconds.
            tile.sortKey = System.currentTimeMillis();
            GeoPoint center = map.getViewCenter();
            // If the tile origin lies more than 1.0 away from the view center on either axis, both
            // origin values are multiplied by 10.
            if(tile.lonOrigin > center.latitude + 1.0F || tile.lonOrigin < center.latitude - 1.0F || tile.latOrigin > center.longitude + 1.0F || tile.latOrigin < center.longitude - 1.0F)
            {
                tile.lonOrigin *= 10F;
                tile.latOrigin *= 10F;
            }
            MapType mapType = NavigationGLEngine.lookupMapInfo(map, map.settings.mapName);
            if(mapType != null && tile.getTileHeight() != mapType.tileSize && map.mapSource != null)
                MapCache.clearMatching(null, null);
            // The tile's scale is adopted only when it differs from the engine's and either the
            // engine is still at the scale the tile was requested at or not yet initialized. For
            // example, pixelScale 1.5 gives zoomPercent 150.
            if(tile.pixelsPerDegree != map.pixelScale && (map.pixelScale == ref.getScale() || !map.isInitialized()))
            {
                map.pixelScale = tile.pixelsPerDegree;
                map.settings.zoomPercent = (int)(100F * map.pixelScale);
                NavigationGLEngine.refreshLabels(map, true);
            }
            NavigationGLEngine.addTile(map, (BitmapTile)tile);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
    }

    @Override
    protected final void onProgressUpdate(Object values[])
    {
    }

    private LocationUpdateTask(NavigationGLEngine engine)
    {
        super();
        map = engine;
    }

    /**
     * The byte argument is ignored; this overload only delegates to the private constructor.
     */
    LocationUpdateTask(NavigationGLEngine engine, byte byte0)
    {
        this(engine);
    }

    final NavigationGLEngine map;
}
