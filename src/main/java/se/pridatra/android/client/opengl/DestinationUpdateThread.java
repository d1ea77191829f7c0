/*
 * Worker thread that clears the destinations node and refills it from a place list. Each place
 * with a position becomes a MapObject of type 3. That object is translated by geoToWorld into its
 * own local translation, turned by the engine's baseRotation and given a locked scale. Places
 * without a position are skipped. On success the list's hash is stored under "Destinations", and
 * destinationsUpdating is reset in every case.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.MapObjectBase;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceList;

/**
 * Rebuilds the destination markers.
 */
final class DestinationUpdateThread extends Thread {
    final NavigationGLEngine engine;
    final PlaceList destinations;

    DestinationUpdateThread(NavigationGLEngine engine, String string, PlaceList destinations) {
        super(string);
        this.engine = engine;
        this.destinations = destinations;
    }

    @Override
    public final void run() {
        try {
            this.engine.destinationsNode.clearChildrenWithState(this.engine.animator);
            Place place;
            MapObjectBase dest;
            // partCount is read again on each pass; an empty list just leaves the node cleared and
            // records the hash.
            for (int i = 0; i < this.destinations.partCount(); i++) {
                place = this.destinations.partAt(i);
                if (place.position != null) {
                    dest = new MapObject(3, place);
                    if (place.position == null) {
                        Log.w("NavigationGLEngine", "Destination has null position: " + place.getName()
                                        + " " + place.type);
                    }
                    dest.applyTransform(this.engine.geoToWorld(place.position,
                                    dest.getLocalTranslation()));
                    dest.applyTransform(this.engine.baseRotation);
                    dest.lockScale = true;
                    this.engine.destinationsNode.addChild(dest);
                }
            }
            this.engine.updateTimestamps.put("Destinations", this.destinations.hashCode());
        } catch (Exception ex) {
            Log.e("NavigationGLEngine", "Failed to update destinations", ex);
        } finally {
            this.engine.destinationsUpdating = false;
        }
    }
}
