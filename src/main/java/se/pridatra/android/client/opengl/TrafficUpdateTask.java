/*
 * Background handler for received traffic data. It clears the active request and keeps the data
 * only if its speed field equals the engine's current pixelScale. Afterwards, on the UI thread, it
 * clears tilesUpdating and requests another traffic update if the stored route matches the scale.
 */
package se.pridatra.android.client.opengl;

import android.os.AsyncTask;
import android.util.Log;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.tiles.TileData;

/** Task to update traffic route in the background. */
final class TrafficUpdateTask extends AsyncTask
{

    @Override
    protected final Object doInBackground(Object params[])
    {
        TileData results[] = (TileData[])params;
        // The answered request is no longer active, whether or not its data is kept.
        map.activeRequest = null;
        TileData data = results[0];
        if(AppConfig.debug)
            Log.e("NavigationGLEngine", (new StringBuilder("doInBackground: Received traffic for ")).append(data.speed).append(" current pixPerLon: ").append(map.pixelScale).toString());
        // Data for another zoom is dropped. For example, speed 2.0 while pixelScale is 1.5 leaves
        // trafficRoute unchanged.
        if(data != null && data.speed == map.pixelScale)
            map.trafficRoute = data;
        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // AsyncTask runs this on the UI thread after doInBackground finishes.
        map.tilesUpdating = false;
        if(AppConfig.debug)
            Log.e("NavigationGLEngine", (new StringBuilder("onPostExecute: Received traffic for ")).append(map.trafficRoute == null ? "N/A" : Float.valueOf(map.trafficRoute.speed)).append(" current pixPerLon: ").append(map.pixelScale).toString());
        // The stored route, not only this task's data, decides whether a further update is
        // requested.
        if(map.trafficRoute != null && map.trafficRoute.speed == map.pixelScale)
            map.requestTrafficUpdate();
    }

    private TrafficUpdateTask(NavigationGLEngine engine)
    {
        super();
        map = engine;
    }

    TrafficUpdateTask(NavigationGLEngine engine, byte byte0)
    {
        this(engine);
    }

    final NavigationGLEngine map;
}
