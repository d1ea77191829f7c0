package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.GLGeometry;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.android.client.util.BitmapTile;

/**
 * A raster map tile in the navigation map: a quad of the tile's size, textured with its bitmap
 * and laid flat on the map plane at the tile's place for the current scale.
 */
public final class LabelObject extends MapObjectBase {

	private final BitmapTile tile;
	private float scale;

	public LabelObject(String name, BitmapTile tile, Quad quad) {
		super(name);
		this.tile = tile;
		this.geometry = quad;
		setLocalRotation(new Rotation().set(-1.570796f, 0f, 0f));
	}

	/** The quad that carries the tile's bitmap. */
	public final GLGeometry getAnchor() {
		return geometry;
	}

	public final void setTextureId(int textureId) {
		geometry.setTextureId(textureId);
	}

	/**
	 * Places the tile for the given scale (pixels per degree of longitude): the tile was drawn at
	 * its own scale, so its centre pixel and size are multiplied by the ratio of the two. World x
	 * is east and -z north, as for every map object.
	 */
	public final void placeAt(float pixelScale) {
		float ratio = pixelScale / tile.pixelsPerDegree;
		setLocalTranslation(tile.pixelX * ratio, 0f, -tile.pixelY * ratio);
		setUniformScale(ratio);
		this.scale = pixelScale;
	}

	/** The scale the tile was last placed at. */
	public final float getScale() {
		return scale;
	}

	/** Releases the tile's bitmap once the tile has left the map. */
	public final void clearNode() {
		tile.release();
	}
}
