/*
 * Worker thread that replaces every child of the speed camera node. It adds one unlocked-scale
 * MapObject of type 6 per place, positioned through geoToWorld and then given a fixed rotation. On
 * success it stores the list's hash under "SpeedCams" in updateTimestamps. It clears
 * cameraUpdating however the run ends.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.MapObjectBase;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceList;

/**
 * Rebuilds the speed camera markers.
 */
final class CameraUpdateThread extends Thread {
    final NavigationGLEngine engine;
    final PlaceList cameras;

    CameraUpdateThread(NavigationGLEngine engine, String string, PlaceList cameras) {
        super(string);
        this.engine = engine;
        this.cameras = cameras;
    }

    @Override
    public final void run() {
        try {
            this.engine.speedCamerasNode.clearChildrenWithState(this.engine.animator);
            // The old stamp is dropped before rebuilding, so a failure part way leaves no
            // "SpeedCams" entry rather than a stale one.
            this.engine.updateTimestamps.remove("SpeedCams");
            Place place;
            MapObjectBase f;
            for (int i = 0, N = this.cameras.partCount(); i < N; i++) {
                place = this.cameras.partAt(i);
                f = new MapObject(6, place);
                // The world position is written into the engine's shared scratchOffset, not the
                // marker's own translation as the other rebuild threads do.
                f.applyTransform(this.engine.geoToWorld(place.position,
                                                this.engine.scratchOffset));
                f.applyTransform(new Rotation().toMatrix(-1.570796F, 0.0f, 0.0f));
                f.lockScale = false;
                this.engine.speedCamerasNode.addChild(f);
            }
            this.engine.updateTimestamps.put("SpeedCams", this.cameras.hashCode());
        } catch (Exception ex) {
            Log.e("NavigationGLEngine", "Failed to update cameras", ex);
        } finally {
            // Runs on success and on exception, so the flag never stays set after the thread ends.
            this.engine.cameraUpdating = false;
        }
    }
}
