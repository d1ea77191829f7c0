package se.pridatra.model;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.core.request.Cancellable;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.GridPoint;

/**
 * An instance of this class loads a set of tiles from the cache and from the server where necessary.
 * The tiles from the cache are loaded in a separate thread and sent to the listener. Tiles that needs to be loaded from
 * the server are extracted and sent in a request. Requests that have not been answered in 10 seconds may be repeated.
 */
public final class CachedMapLoader implements ResponseListener, Cancellable {
    /** Keys on mapId_tileX_tileY, Dates of wanted tiles. */
    private static Hashtable dates = null;

    //retained instance variables
    float scale;
    ResponseListener listener;
    private Cancellable loader;
    String lastSource;
    private boolean renderPending = true;
    boolean loaderIdle = true;
    MapCache tileCache;
    int mapId;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public CachedMapLoader(MapCache tileCache, int mapId) {
        this.tileCache = tileCache;
        this.mapId = mapId;
        // dates is static, so each new loader clears the pending-tile record for all loaders.
        dates = new Hashtable();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Returns the key mapId_tileX_tileY. */
    private static String keyOf(int mapId, int tileX, int tileY) {
        // For example map 3, tile 10,20 gives "3_10_20".
        return mapId + "_" + tileX + "_" + tileY;
    }

    /** Removes the Date-object associated with the given key. */
    private static void forget(String key) {
        dates.remove(key);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the given tiles, from the cache where available and from the server otherwise.
     */
    public final void load(GeoPoint target, float scale, int lon2x, int v2y, boolean updatePartial, Vector spatialIndex,
                           boolean blackOut, float density, String dataSource, ResponseListener listener) {
        this.listener = listener;
        this.scale = scale;

        Vector cacheTiles = new Vector();
        Vector requestTiles = null;
        long now = System.currentTimeMillis();
        if (spatialIndex != null) {
            requestTiles = new Vector();
            for (int i = 0; i < spatialIndex.size(); i++) {
                GridPoint reqTile = (GridPoint)spatialIndex.elementAt(i);
                if (tileCache.hasTile(mapId, reqTile.getX(), reqTile.getY(), scale)) {
                    cacheTiles.addElement(reqTile);
                }
                else {
                    String key = keyOf(mapId, reqTile.getX(), reqTile.getY());
                    Date sent = (Date)dates.get(key);
                    boolean skip = false;
                    if (sent != null) {
                        Date recheck = new Date();
                        // A tile already requested within the last 10000 ms is skipped; an older
                        // request is renewed and sent again.
                        if ((recheck.getTime() - sent.getTime()) > 10000) {   /// 10 seconds ago
                            dates.put(key, recheck);                /// renew
                        }
                        else
                            skip = true;
                    }
                    else {
                        dates.put(key, new Date());                 /// first time
                    }
                    if (!skip)
                        requestTiles.addElement(reqTile);
                }
            }
        }
        // A null index means a full request with no tile list; a non-empty list requests just
        // those tiles; an empty list sends nothing.
        if (requestTiles == null || requestTiles.size() > 0) {
            loaderIdle = false;
            this.loader = ServerRequest.createTilesRequest(target, scale, lon2x, v2y, updatePartial,
                    (requestTiles == null ? null : requestTiles.size() == 0 ? null : requestTiles),
                    null, blackOut, density, dataSource, this);
        }
        if (cacheTiles.size() > 0) {
            // Cleared so the done callback waits until the cache thread calls finish.
            renderPending = false;
            new TileLoaderThread(this, target, scale, lon2x,v2y, updatePartial, cacheTiles, blackOut, density, dataSource, this);
        }
    }


    /**
     * Called from the Tile loader thread after it has cleaned up when the
     * requested tiles have been processed.
     */
    protected final void finish() {
        renderPending = true;
        notifyDone();
    }

    private synchronized void notifyDone() {
        // Completion (code 32) fires only when both the cache thread and the server request are
        // finished.
        if (renderPending && loaderIdle) {
            listener.onResultReceived(null, 32, null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Cancels the server request, if any. */
    @Override
    public final void cancel() {
        if (loader != null)
            loader.cancel();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Callback for the loader, upon receiving tiles from the server.
     */
    @Override
    public final void onResultReceived(ServerRequest request, int code, Object data) {
        if (data != null) {

            if (data instanceof Object[]) {
                // An Object[] response carries the map source name at index 2.
                lastSource = (String)((Object[])data)[2];
                tileCache.setMapName(lastSource);
                listener.onResultReceived(request, code, data);
            }
            else if ((MapCache.isLevelCached(mapId)) && (data instanceof TileRef)) {
                MapTile tile = ((TileRef)data).getTile();
                if (AppServices.storage.isEmpty()) {
                    // Zoom 2 tiles reuse the image and validFrom of the cached copy before it is
                    // stored again.
                    if (tile.zoom == 2) {
                        MapTile myTile = tileCache.getTile(mapId, tile.tileX, tile.tileY, tile.pixelsPerDegree);
                        if (myTile != null) {
                            tile.validFrom = myTile.validFrom;
                            tile.imageData = myTile.imageData;
                            tile.image = myTile.image;
                        }
                    }
                    tileCache.storeTile(mapId, tile);
                }
                // Only zoom 1 tiles are passed to the listener from this branch.
                if (tile.zoom == 1)
                    listener.onResultReceived(request, code, data);
                // A received tile clears its pending entry so it can be requested again at once.
                forget(keyOf(mapId, tile.tileX, tile.tileY));
            }
            else
                listener.onResultReceived(request, code, data);
        }
        else { //'data' param is null, which is set to indicate end-of-request
            loaderIdle = true;
            notifyDone();
        }
    }


    /** Callback from the loader, in case the request fails. */
    @Override
    public final void onRequestError(ServerRequest request, int code, byte errorCode, Object extra) {
        // Tiles of the failed request are forgotten so the next load retries them without waiting.
        if (request.extra != null) {
            Vector tilesWanted = (Vector)request.extra;
            for (int i = 0; i < tilesWanted.size(); i++) {
                GridPoint target = (GridPoint)tilesWanted.elementAt(i);
                forget(keyOf(mapId, target.getX(), target.getY()));
            }
        }
        long now = (new Date()).getTime();
        // Entries older than 10 seconds are pruned as well, keeping the table from growing.
        Enumeration e = dates.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            long last = ((Date)dates.get(key)).getTime();
            if (now - last > 10000)
                dates.remove(key);
        }
        listener.onRequestError(request, code, errorCode, extra);
    }

}
