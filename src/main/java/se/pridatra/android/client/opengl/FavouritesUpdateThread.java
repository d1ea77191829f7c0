/*
 * Worker thread that rebuilds the favourite markers from the active entries of a Destinations
 * store. After clearing the favourites node it adds one scale-locked MapObject of type 7 per
 * active place. Each is placed with geoToWorld into its own translation and given a fixed
 * rotation. The store's hash goes under "Favourites" on success, and favouritesUpdating is reset
 * whether or not the loop throws.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.MapObjectBase;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.model.Destinations;
import se.pridatra.model.Place;

/**
 * Rebuilds the favourite markers.
 */
final class FavouritesUpdateThread extends Thread {
    final NavigationGLEngine engine;
    final Destinations favourites;

    FavouritesUpdateThread(NavigationGLEngine engine, String string, Destinations favourites) {
        super(string);
        this.engine = engine;
        this.favourites = favourites;
    }

    @Override
    public final void run() {
        try {
            this.engine.favouritesNode.clearChildrenWithState(this.engine.animator);
            Place place;
            MapObjectBase f;
            // Only active entries are drawn, from index 0 up to activeCount as read on each pass.
            for (int i = 0; i < this.favourites.activeCount(); i++) {
                place = this.favourites.getActive(i);
                f = new MapObject(
                                7, place);
                f.applyTransform(this.engine.geoToWorld(place.position,
                                f.getLocalTranslation()));
                f.applyTransform(new Rotation().toMatrix(-1.570796F, 0.0f, 0.0f));
                f.lockScale = true;
                this.engine.favouritesNode.addChild(f);
            }
            this.engine.updateTimestamps.put("Favourites", this.favourites.hashCode());
        } catch (Exception ex) {
            Log.e("NavigationGLEngine", "Failed to update favourites", ex);
        } finally {
            this.engine.favouritesUpdating = false;
        }
    }
}
