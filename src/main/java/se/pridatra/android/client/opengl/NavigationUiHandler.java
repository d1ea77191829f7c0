/*
 * Turns message codes from the navigation engine into UI work and background jobs. Code 1 replays
 * the stored touch event. Code 4 centres the map on a traffic detour and fills the detour panel.
 * Code 5 collects tiles for a RequestTilesTask. Codes 6 and 7 start location and traffic updates
 * from the payload. Code 8 restarts the popup loader, and code 10 starts a route update thread.
 * The handler shares the engine's fields with those tasks. Any other code only logs, for 3, or
 * does nothing.
 */
package se.pridatra.android.client.opengl;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.MapType;
import se.pridatra.model.TileRef;
import se.pridatra.tiles.TileData;
import se.pridatra.util.Utils;

/**
 * Handles UI messages of the navigation engine.
 */
final class NavigationUiHandler extends Handler {
    /**
     * Engine whose state every case reads and writes; AcceptDetourListener also reaches it through
     * this handler.
     */
    final NavigationGLEngine engine;

    NavigationUiHandler(NavigationGLEngine engine) {
        super();
        this.engine = engine;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // AreaSearchTask posts this code 100 ms after filling searchResults, so the touch
                // is processed once the results are in place.
                NavigationGLEngine.processTouch(this.engine, this.engine.touchEvent);
                break;
            case 3:
                AppServices.logger.log("Hybrid sent resume message");
                break;
            case 4: {

                // Without a traffic request or a navigator there is nothing to show, so the case
                // logs which one is null and leaves the map and panel untouched.
                if (!(this.engine.trafficRequest != null && Core.getInstance().navigator != null)) {
                    AppServices.logger.log("Show detour Something is null: detourInfo: "
                                    + this.engine.trafficRequest + " routeGuider: " + Core
                                    .getInstance().navigator);
                    break;
                }
                // A wider-than-tall screen gets 1.15 instead of 1.05, passed with the constant
                // 22700 to the request's zoom curve.
                float zoomModifier = this.engine.screenWidth > this.engine.screenHeight ? 1.15F : 1.05F;
                float zoom = this.engine.trafficRequest.zoomCurve.computeZoom(this.engine.screenWidth,
                                this.engine.screenHeight, zoomModifier, 22700.0F);

                // zooming needs to be normalized like its done in screen
                // coords
                zoom = this.engine.normalizeScale(zoom);

                float density = GLEngine.context.getResources().getDisplayMetrics().density;

                GeoPoint center = new GeoPoint(this.engine.trafficRequest.position
                                .getLatitudeMicro(), this.engine.trafficRequest.position
                                .getLongitudeMicro());

                // The map is centred before the route view reset and the detour layer refresh run.
                this.engine.centerOn(center, zoom, 0);

                this.engine.resetRouteView();
                this.engine.refreshDetourLayers();

                BaseActivity activity = (BaseActivity) GLEngine.context;
                // The panel is looked up in the current activity; when it is missing, only the map
                // has been changed.
                View detourView = activity.findViewById(R.id.avoidTrafficPanel);
                AppServices.logger.log("Show detour View: " + detourView);
                // New figures add the request's extraTime and extraLength to the navigator's
                // remaining time and distance, and old figures use those alone; for example, 600
                // remaining plus an extraTime of 120 shows 720 as the new duration.
                if (detourView != null) {
                    ((TextView) detourView.findViewById(R.id.new_eta)).setText(Utils.formatTimeFromNow(Core
                                    .getInstance().navigator.getRemainingTime()
                                    + this.engine.trafficRequest.extraTime));
                    ((TextView) detourView.findViewById(R.id.new_time)).setText(Utils.formatDuration(Core
                                    .getInstance().navigator.getRemainingTime()
                                    + this.engine.trafficRequest.extraTime, true, 1));
                    ((TextView) detourView.findViewById(R.id.new_length)).setText(Utils.formatDistance(Core
                                    .getInstance().navigator.getRemainingDistance()
                                    + this.engine.trafficRequest.extraLength, false));
                    ((TextView) detourView.findViewById(R.id.old_eta)).setText(Utils.formatTimeFromNow(Core
                                    .getInstance().navigator.getRemainingTime()));
                    ((TextView) detourView.findViewById(R.id.old_time)).setText(Utils.formatDuration(Core
                                    .getInstance().navigator.getRemainingTime(), true, 1));
                    ((TextView) detourView.findViewById(R.id.old_length)).setText(Utils.formatDistance(Core
                                    .getInstance().navigator.getRemainingDistance(), false));

                    detourView.setVisibility(View.VISIBLE);

                    Button updateButton = (Button) activity
                                    .findViewById(R.id.acceptRouteButton);
                    updateButton.setVisibility(View.VISIBLE);
                    // The listener gets this handler so that it reads the engine's traffic request
                    // at click time.
                    updateButton.setOnClickListener(new AcceptDetourListener(this));

                    // Move the map buttons up above the detour box
                    View mapBox = activity.findViewById(R.id.avoidTrafficLayout);
                    if (mapBox != null) {
                        mapBox.measure(this.engine.screenWidth, this.engine.screenHeight);
                        final int boxHeight = mapBox.getMeasuredHeight();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity
                                        .findViewById(R.id.mapButtonsLayout).getLayoutParams();
                        // Only the bottom margin is replaced by the measured box height; the left,
                        // top and right margins are copied back unchanged.
                        params.setMargins(params.leftMargin,
                                        params.topMargin, params.rightMargin, boxHeight);
                    }
                }
                break;
            }
            case 5: {
                MapType mapType = this.engine.findMapType(this.engine.settings.mapType);
                // An unknown map type falls back to a tile size of 0 before tiles are collected.
                final short tileSize = mapType != null ? mapType.tileSize
                                : (short) 0;
                Vector tileRefs = this.engine.collectTiles(tileSize);
                // The new task replaces whatever touchState held before it starts on the collected
                // tile refs.
                this.engine.touchState = new RequestTilesTask(this.engine);
                this.engine.touchState.execute(tileRefs);
                break;
            }
            case 6:
                // msg.obj must be a TileRef array, or the cast throws.
                new LocationUpdateTask(this.engine).execute((TileRef[]) msg.obj);
                break;
            case 7:
                // updateLock guards tilesUpdating, so a code 7 that arrives while the flag is set
                // is dropped, not queued.
                synchronized (this.engine.updateLock) {
                    if (!this.engine.tilesUpdating) {
                        this.engine.tilesUpdating = true;
                        new TrafficUpdateTask(this.engine).execute((TileData[]) msg.obj);
                    }
                }
                break;
            case 8:
                // A loader still running and not cancelled is cancelled with interruption before a
                // fresh one starts with argument 0, so the engine only keeps the newest one.
                if (this.engine.popupThread != null
                                && this.engine.popupThread.getStatus() != AsyncTask.Status.FINISHED
                                && !this.engine.popupThread.isCancelled()) {
                    this.engine.popupThread.cancel(true);
                }
                this.engine.popupThread = new TrafficLoader(this.engine);
                this.engine.popupThread.execute(0);
                break;
            case 10:
                // The route thread takes the engine's pixelScale and targetScale as they are when
                // this message is handled.
                this.engine.updateThread = new RouteUpdateThread(this.engine, this.engine.pixelScale, this.engine.targetScale);
                this.engine.updateThread.start();
                break;
            // Codes 2 and 9, and any code not listed, end here and do nothing.
            default:
                break;
        }
    }
}
