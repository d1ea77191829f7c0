package se.pridatra.android.client.opengl.config;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.objects.MapObjectBase;

/**
 * The renderer as the scene sees it: nodes hand each map object to drawObject, and read the
 * engine being drawn for its frame timing.
 */
public interface ObjectVisitor {

	void drawObject(MapObjectBase obj);

	GLEngine getEngine();

	void setEngine(GLEngine engine);
}
