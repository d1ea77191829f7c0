/*
 * Replaces the heading marker with a scale-locked MapObject of type 4 placed at the traffic
 * message's first point. The message itself is kept as the marker's data, so the marker can be
 * traced back to it. The new marker is attached to the my-position node once any old one is
 * removed.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.tiles.TrafficMessage;

/**
 * Places the heading marker at the first point of a traffic message.
 */
final class MarkTrafficMessageTask implements Callable {
    final NavigationGLEngine engine;
    final TrafficMessage message;

    MarkTrafficMessageTask(NavigationGLEngine engine, TrafficMessage message) {
        this.engine = engine;
        this.message = message;
    }

    @Override
    public final Object call() {
        // remove
        if (this.engine.headingMarker != null
                        && this.engine.myPositionNode
                                        .containsChild(this.engine.headingMarker)) {
            // Reached only when a marker exists and is attached, so a first call with no marker
            // yet just adds the new one.
            this.engine.myPositionNode.removeChild(this.engine.headingMarker);
        }
        // put in place and add
        this.engine.headingMarker = new MapObject(this.message.getFirstPoint(), 4,
                        this.message);
        this.engine.headingMarker.lockScale = true;
        this.engine.headingMarker.applyTransform(new Rotation().toMatrix(-1.570796F, 0.0f, 0.0f));

        // getFirstPoint is read again here; the point goes through geoToWorld into the marker's
        // translation and is then moved by minus GLEngine.scaleFactor on the third axis.
        this.engine.headingMarker.applyTransform(this.engine.geoToWorld(
                        this.message.getFirstPoint(),
                        this.engine.headingMarker.getLocalTranslation()).translate(0.0f, 0.0f,
                        -GLEngine.scaleFactor));

        this.engine.myPositionNode.addChild(this.engine.headingMarker);
        return null;
    }
}
