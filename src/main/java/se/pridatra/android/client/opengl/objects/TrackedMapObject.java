package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.GLGeometry;

/**
 * A plain shape of the guidance view. Type 9 shapes (junction pictograms) follow the smoothed
 * guidance camera, which the renderer applies before their own transform.
 */
public final class TrackedMapObject extends MapObjectBase {

	public int type;

	public TrackedMapObject(String name, GLGeometry geometry) {
		super(name);
		this.geometry = geometry;
	}

	public final int getType() {
		return type;
	}
}
