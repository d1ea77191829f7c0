/*
 * Shows a traffic message on the map, run as a Callable that returns null. It first replaces the
 * engine's heading marker with a scale-locked marker at the message's first point, rotated and
 * positioned in world space. Each segment of the message is then offset for the current pixelScale
 * and flattened into coordinates. From those it builds a TrafficLines object, which is placed at
 * the front of myPositionNode.
 */
package se.pridatra.android.client.opengl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.MapObjectBase;
import se.pridatra.android.client.opengl.objects.TrafficLines;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.model.GeoPoint;
import se.pridatra.tiles.OutlinePath;
import se.pridatra.tiles.TrafficMessage;

final class MarkTrafficSpreadTask implements Callable
{
	final NavigationGLEngine engine;
	final TrafficMessage message;

    MarkTrafficSpreadTask(NavigationGLEngine engine, TrafficMessage message)
    {
        super();
        this.engine = engine;
        this.message = message;
    }

    @Override
    public final Object call()
    {
        // The old marker is detached only if it is still a child, so markers do not pile up across
        // calls.
        if(engine.myPositionNode.containsChild(engine.headingMarker))
            engine.myPositionNode.removeChild(engine.headingMarker);
        engine.headingMarker = new MapObject(message.getFirstPoint(), 4, message);
        engine.headingMarker.lockScale = true;
        // A rotation of -1.570796 radians, about -90 degrees, about the first axis.
        engine.headingMarker.applyTransform((new Rotation()).fromAngles(-1.570796F, 0.0F, 0.0F));
        // The vector returned by geoToWorld is set to (0, 0, -scaleFactor) before being applied as
        // the marker's transform.
        engine.headingMarker.applyTransform(engine.geoToWorld(message.getFirstPoint(), engine.headingMarker.getLocalTranslation()).set(0.0F, 0.0F, -GLEngine.scaleFactor));
        engine.myPositionNode.addChild(engine.headingMarker);
        for(Iterator iterator = Arrays.asList(message.segments).iterator(); iterator.hasNext();)
        {
            OutlinePath segment = (OutlinePath)iterator.next();
            MapObjectBase lines = new TrafficLines("Traffic Message Spread", message, 0.0F);
            // The offset depends on the current pixel scale and on whether the message is
            // permanent.
            OutlinePath offsetPath = segment.offset(engine.pixelScale, message.permanent);
            // Flattened coordinate pairs of the offset outline
            float coords[] = new float[offsetPath.positions.length * 2];
            // Point j fills slots 2j (latitude) and 2j+1 (longitude), so 3 points give 6 floats.
            for(int j = 0; j < offsetPath.positions.length; j++)
            {
                GeoPoint point = offsetPath.positions[j];
                coords[j * 2] = point.latitude;
                coords[j * 2 + 1] = point.longitude;
            }

            ((TrafficLines)lines).build(coords, engine.pixelScale, GLEngine.context.getResources().getDisplayMetrics().density, segment.color, segment.strokeWidth, TrafficLines.MODE_FIRST);
            // The lines are moved to the world position of their own origin.
            lines.applyTransform(engine.geoToWorld(((TrafficLines)lines).origin, lines.getLocalTranslation()));
            lines.applyTransform((new Rotation()).fromAngles(0.0015707961F, 0.0F, 0.0F));
            // Index 0 places each line object before the marker and earlier children in the node's
            // child order.
            engine.myPositionNode.insertChild(0, lines);
        }

        return null;
    }
}
