/*
 * Decides whether a position lies on a road in hybrid map data, and passes route lookups and tile
 * layout to the hybrid singletons. canDraw queries HybridMap again only on the first call, after
 * 30000 ms, or after moving more than 1000 by distanceTo; otherwise it returns the cached answer.
 * The answer passes through a DebouncedFlag, and rememberPosition lets a caller store an answer it
 * already knows into the same cache and timer. When hybrid mode is off or the location is null,
 * canDraw returns false.
 */
package se.pridatra.android.client;

import java.util.Vector;

import se.pridatra.android.hybrid.AsyncRouteLookup;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.android.hybrid.HybridTileRenderer;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Renderer;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.core.request.Cancellable;
import se.pridatra.core.request.ResponseListener;

public final class RoadQueryDelegate implements Renderer {
    /**
     * With threshold 1, each differing query result flips the stored answer at once.
     */
    private DebouncedFlag roadFlag = new DebouncedFlag(this, 1);

    private long lastCheckTime;
    private GeoPoint lastPosition;

    @Override
    public final boolean isVisible() {
        return Application.isSupportedDevice();
    }

    @Override
    public final boolean isDirty() {
        return HybridSettings.isEnabled();
    }

    @Override
    public final boolean canDraw(GeoPoint location) {
        boolean visible = false;
        if (HybridSettings.isEnabled() && location != null) {
            if (lastPosition == null || System.currentTimeMillis() - lastCheckTime > 30000
                    || location.distanceTo(lastPosition) > 1000) {
                lastPosition = new GeoPoint(location);
                lastCheckTime = System.currentTimeMillis();
                // The search box spans ±0.003 degrees of latitude; longitude is widened by
                // 1/cos(latitude), so at a cosine of 0.5 dx becomes 0.006.
                final float dy = 0.003f;
                final float dx = dy / AppServices.fastMath.cosine(location.latitude);
                BoundingBox zone = new BoundingBox(location.latitude - dy, location.longitude - dx,
                        location.latitude + dy, location.longitude + dx);

                BoundingBox screenProjection = new BoundingBox();
                Vector result = new Vector();
                HybridMap.getInstance().getRoadObjects(screenProjection, zone, "Road", result,
                        null, null, 0, 0, 0);
                visible = result.size() > 0;
                roadFlag.update(visible);
            }
            // This is returned on every call, including calls that did not query, so the cached
            // answer is what callers see between checks.
            visible = roadFlag.getState();
        }
        return visible;
    }

    public final void rememberPosition(GeoPoint location, boolean visible) {
        lastPosition = new GeoPoint(location);
        lastCheckTime = System.currentTimeMillis();
        roadFlag.update(visible);
    }

    @Override
    public final void drawItem(GeoPoint location, ResponseListener pipeline) {
        AsyncRouteLookup.getInstance().lookup(location, pipeline);
    }

    @Override
    public final Cancellable layoutItem(GeoPoint location, float scale, int width, int height,
                                        Vector source, ResponseListener responder) {
        Cancellable handle = null;
        HybridTileRenderer renderer = HybridTileRenderer.getInstance();
        // Only one tile request runs at a time. While the renderer already has a responder, the
        // caller gets error 32 with its source and the method returns null.
        if (!renderer.hasResponder()) {
            renderer.requestTiles(location, scale, width, height, source, responder, null);
            handle = renderer;
        } else {
            responder.onRequestError(null, 32, (byte) 0, source);
        }
        return handle;
    }
}
