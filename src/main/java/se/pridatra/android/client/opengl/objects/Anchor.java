/*
 * Map object that exposes its drawable mesh read-only and carries a public scale value.
 */
package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.DrawableMesh;

public final class Anchor extends MapObjectBase {

	private DrawableMesh mesh;
	public float scale;

	public final DrawableMesh getMesh() {
		return mesh;
	}

	protected Anchor() {
		super(null);
	}

}
