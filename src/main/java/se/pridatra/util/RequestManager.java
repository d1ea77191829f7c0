/*
 * Serializes map tile requests so that only one connection is open at a time. A request arriving
 * while another runs replaces the queued one, and when the running request reports completion the
 * queued one is sent. Requests go to a local cached loader when a map cache is present and the
 * locator is absent or not dirty, and to the server otherwise. Results are forwarded to the
 * listener, and each returned tile is struck from the active request's outstanding list. On errors
 * the remaining tiles are retried through a timer whose callback resubmits the active request.
 */
package se.pridatra.util;

import java.util.Vector;

import se.pridatra.core.request.Cancellable;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.CachedMapLoader;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapTile;
import se.pridatra.model.TileRef;
import se.pridatra.palette.api.AppServices;

public final class RequestManager implements ResponseListener, ClientCallback {
    private ResponseListener listener = null;
    private MapCache source = null;
    private PendingRequest activeRequest, queuedRequest;
    private TimerThread throttle = new TimerThread();
    private Cancellable connection = null;
    /**
     * Set while a retry is scheduled, so further errors do not schedule another.
     */
    private boolean busy = false;
    /**
     * Set by cancel so that one following error with code -13 is swallowed.
     */
    private boolean ignoreNext = false;

    public RequestManager(MapCache source, ResponseListener listener) {
        this.source = source;
        this.listener = listener;
    }

    public final void clearActive(boolean force) {
        if (!force) activeRequest = null;
    }

    /**
     * Does nothing unless a connection is open; otherwise it drops both the active and the queued
     * request.
     */
    public final synchronized void cancel() {
        if (connection != null) {
            connection.cancel();
            connection = null;
            activeRequest = null;
            queuedRequest = null;
            ignoreNext = true;
        }
    }

    public final synchronized void request(Vector rasterTileRefs, int vectorFlags, int vectorMode, String reverseGeocode, float zoom, GeoPoint pos) {
        submit(new PendingRequest(this, rasterTileRefs, vectorFlags, vectorMode, reverseGeocode, zoom, pos));
    }

    private synchronized void submit(PendingRequest request) {
        if (request == null) return;

        try {
            // If no connections are open, then issue the request
            if (connection == null) {
                activeRequest = request;
                // A request that starts now supersedes any queued one.
                queuedRequest = null;

                GpsFix fix = Core.getInstance().events.lastPosition;
                UserSettings config = Core.getInstance().preferences;

                try {
                    // Local loading needs a map cache and a locator that is either missing or not
                    // dirty.
                    if (source != null && (AppServices.locator == null || (AppServices.locator != null && !AppServices.locator.isDirty()))) {
                        CachedMapLoader loader = new CachedMapLoader(source, config.recentLimit);
                        connection = loader;
                        loader.load(activeRequest.position, activeRequest.zoom, activeRequest.tileWidth, activeRequest.tileHeight, AppServices.codec.isReady(),
                            activeRequest.layers, config.homeSet, fix.speed, activeRequest.mapName, this);
                    } else {
                        connection = ServerRequest.createTilesRequest(activeRequest.position, activeRequest.zoom, activeRequest.tileWidth, activeRequest.tileHeight, AppServices.codec.isReady(),
                            activeRequest.layers, null, config.homeSet, fix.speed, activeRequest.mapName, this);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            // If a request is in progress, mark as pending
            else if (request != null) {
                // Only the latest waiting request is kept; an earlier queued one is overwritten.
                queuedRequest = request;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public final synchronized void onResultReceived(ServerRequest req, int type, Object result) {
        if (listener != null) {
            listener.onResultReceived(req, type, result);
        }

        // Request finished
        if (result == null) {
            connection = null;
            activeRequest = null;

            // Re-issue queued request, if any
            if (queuedRequest != null) {
                submit(queuedRequest);
            }
        }

        else if (result instanceof TileRef) {
            // Remove from active list
            MapTile tile = ((TileRef)result).getTile();
            if (activeRequest != null && activeRequest.layers != null) {
                // Shrinks the outstanding tile list, which decides whether an error triggers a
                // retry.
                activeRequest.layers.removeElement(tile);
            }
        }
    }

    @Override
    public final synchronized void onRequestError(ServerRequest req, int type, byte code, Object result) {
        // The retry delay defaults to 7 seconds; code 0 shortens it to 500 ms.
        int nextInterval = 7000;
        this.connection = null;

        // The connection is cleared before this check, so a later submit can open a new one even
        // when this error is ignored.
        if (busy || activeRequest == null) return;

        if (ignoreNext && code == -13) {
            ignoreNext = false;
            return;

        } else if (code == -10) {
            // Code -10 ends handling with no retry and no callback.
            return;
        } else if (code == 0) {
            nextInterval = 500;

        } else {
            // Any other code is reported to Core before a retry is considered.
            Core.getInstance().sendToCallback(code, result);
        }

        // Retry after a delay while tiles are still outstanding
        if (activeRequest.layers != null && activeRequest.layers.size() > 0) {
            busy = true;
            throttle.schedule(nextInterval, (short) 0, this);
        }
    }

    @Override
    public final void onEvent(short timeoutType, Object info) {
        // Timer callback: clears busy and resubmits the active request; submit returns at once if
        // that request has since been cleared.
        busy = false;
        submit(activeRequest);
    }

}
