/*
 * Swaps the engine's heading marker for a new scale-locked MapObject of type 0 at the
 * destination's position, carrying the place as its data. Any previous marker is first taken off
 * the my-position node, so only one is attached there at a time.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.model.Place;

/**
 * Places the heading marker at a place.
 */
final class MarkPlaceTask implements Callable {
    final NavigationGLEngine engine;
    final Place destination;

    MarkPlaceTask(NavigationGLEngine engine, Place destination) {
        this.engine = engine;
        this.destination = destination;
    }

    @Override
    public final Object call() {
        // remove
        if (this.engine.myPositionNode.containsChild(this.engine.headingMarker)) {
            this.engine.myPositionNode.removeChild(this.engine.headingMarker);
        }
        // put in place and add
        this.engine.headingMarker = new MapObject(this.destination.position, 0, this.destination);
        this.engine.headingMarker.lockScale = true;
        this.engine.headingMarker.applyTransform(new Rotation().toMatrix(-1.570796F, 0.0f, 0.0f));
        // geoToWorld fills the marker's own translation; that result is shifted by minus
        // GLEngine.scaleFactor on the third axis before it is applied, after the rotation.
        this.engine.headingMarker.applyTransform(this.engine.geoToWorld(this.destination.position, this.engine.headingMarker.getLocalTranslation()).translate(0.0f, 0.0f, -GLEngine.scaleFactor));
        this.engine.myPositionNode.addChild(this.engine.headingMarker);
        return null;
    }
}
