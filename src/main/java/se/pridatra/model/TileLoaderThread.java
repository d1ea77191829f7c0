/*
 * Runs on its own thread, started by its constructor, and reads each given grid point's tile from
 * the loader's cache, passing it to the loader's listener as a TileRef with code 32. Tiles whose
 * expiry has passed are still delivered but also collected, then requested from the server with
 * the loader as callback. It reads the loader's tileCache, mapId, scale and loaderIdle and writes
 * lastSource. Whatever happens, it ends by calling finish so the loader can report completion.
 */
package se.pridatra.model;

import java.util.Date;
import java.util.Vector;

import se.pridatra.core.request.ServerRequest;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.GridPoint;

/** Thread for loading tiles from cache */
final class TileLoaderThread extends Thread {

    final CachedMapLoader owner;         //retained reference to our owner instance

    //method parameters
    private GeoPoint origin;
    private float zoom;
    private int width;
    private int height;
    private boolean allowStale;
    private Vector tiles;
    private boolean useCache;
    private float density;
    private String source;
    private CachedMapLoader listener;

    /**
     * Creates and starts the thread for loading tiles from the cache. The
     * listener's listener receives a TileRef for each tile loaded.
     */
    public TileLoaderThread(CachedMapLoader owner, GeoPoint target, float zoom, int lon2x, int v2y,
            boolean updatePartial, Vector spatialIndex, boolean blackOut, float density,
            String dataSource, CachedMapLoader listener) {

        this.owner = owner;
        this.origin = target;
        this.zoom = zoom;
        this.width = lon2x;
        this.height = v2y;
        this.allowStale = updatePartial;
        this.tiles = spatialIndex;
        this.useCache = blackOut;
        this.density = density;
        this.source = dataSource;
        this.listener = listener;
        // The thread starts only after every field is assigned, so run sees them all.
        this.start();
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void run() {
        Vector tooOldCacheTiles = null;
        try {
            long now = System.currentTimeMillis();
            for (int i = 0; i < tiles.size(); i++) {
                GridPoint intersector = (GridPoint)tiles.elementAt(i);
                //fetch from cache
                MapTile cacheTile = listener.tileCache.getTile(listener.mapId,
                        intersector.getX(), intersector.getY(), listener.scale);
                // A validTo of 0 or less means no expiry; an expired tile is still sent on below.
                if (cacheTile.validTo > 0 && cacheTile.validTo < now) {
                    AppServices.logger.log(cacheTile + " is not valid anymore (" +
                            new Date(cacheTile.validTo) +
                            "). I should ask the server if there is a new tile.");
                    if (tooOldCacheTiles == null) {
                        tooOldCacheTiles = new Vector();
                    }
                    // The cached tile's validFrom goes along with its coordinates into the server
                    // request.
                    tooOldCacheTiles.addElement(new GridPoint(cacheTile.tileX,
                                                              cacheTile.tileY,
                                                              cacheTile.validFrom));
                }
                // The cache's map name becomes lastSource only while no server request is pending.
                if (listener.loaderIdle == true && listener.tileCache.getMapName() != null) {
                    listener.lastSource = listener.tileCache.getMapName();
                }
                TileRef tref = new TileRef(cacheTile, listener.scale);
                listener.listener.onResultReceived(null, 32, tref);
            }
            //request the tiles that are too old in the cache
            if (tooOldCacheTiles != null && tooOldCacheTiles.size() > 0) {
                // Replies come back through the loader's onResultReceived, which stores fresh
                // tiles in the cache.
                ServerRequest.createTilesRequest(origin, zoom,
                    width, height, allowStale, null,
                    tooOldCacheTiles, useCache, density, source, listener);
            }
        }
        catch (Throwable e) {
            AppServices.logger.logError("CachedMapLoader.run()", e);
        }
        // Placed after the try/catch, so renderPending is reset and completion can be reported
        // even when loading fails.
        listener.finish();
    }
}
