/*
 * Replaces the heading marker with a scale-locked MapObject of type 4 at a bare point, with null
 * data, after removing any previous marker from the my-position node.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.model.GeoPoint;

/**
 * Places the heading marker at the given point.
 */
final class MarkPointTask implements Callable {
    final NavigationGLEngine engine;
    final GeoPoint point;

    MarkPointTask(NavigationGLEngine engine, GeoPoint point) {
        this.engine = engine;
        this.point = point;
    }

    @Override
    public final Object call() {
        // remove
        if (this.engine.myPositionNode.containsChild(this.engine.headingMarker)) {
            this.engine.myPositionNode.removeChild(this.engine.headingMarker);
        }
        // put in place and add
        this.engine.headingMarker = new MapObject(this.point, 4, null);
        this.engine.headingMarker.lockScale = true;
        this.engine.headingMarker.applyTransform(new Rotation().toMatrix(-1.570796F, 0.0f, 0.0f));

        // As in the other mark tasks, geoToWorld writes into the marker's own translation, which
        // is then moved by minus GLEngine.scaleFactor on the third axis.
        this.engine.headingMarker.applyTransform(this.engine.geoToWorld(this.point,
                        this.engine.headingMarker.getLocalTranslation()).translate(0.0f, 0.0f,
                        -GLEngine.scaleFactor));

        this.engine.myPositionNode.addChild(this.engine.headingMarker);
        return null;
    }
}
