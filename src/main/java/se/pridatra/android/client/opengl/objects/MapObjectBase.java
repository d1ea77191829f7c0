package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.GLGeometry;
import se.pridatra.android.client.opengl.config.ObjectVisitor;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.opengl.render.Rotation;

/**
 * A leaf of the scene that the renderer draws: it hands itself to the renderer, which draws the
 * special kinds (vector maps, traffic lines, routes) itself and everything else from the geometry
 * that updateWorldTransform returns.
 */
public abstract class MapObjectBase extends Spatial implements Renderable {

	/** The geometry drawn for plain objects, null for the kinds that hold their own meshes. */
	protected GLGeometry geometry;

	protected MapObjectBase(String name) {
		super();
		this.name = name;
	}

	@Override
	public void draw(ObjectVisitor rc) {
		if (!visible)
			return;
		rc.drawObject(this);
	}

	/**
	 * The geometry to draw with the world transform the renderer has just set up.
	 */
	public GLGeometry updateWorldTransform() {
		return geometry;
	}

	/** Sets the local rotation. */
	public final void applyTransform(Rotation rotation) {
		setLocalRotation(rotation);
	}

	/** Sets the local translation. */
	public final void applyTransform(Vector3 translation) {
		setLocalTranslation(translation);
	}
}
