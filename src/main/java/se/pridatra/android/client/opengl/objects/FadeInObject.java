package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.GLGeometry;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.gps.Palette;
import se.pridatra.map.cache.element.TextElement;

/**
 * A street name of the guidance map: a quad with the name drawn on it that fades in over the
 * given number of seconds once it is in the scene. Its location is its local translation.
 */
public final class FadeInObject extends MapObjectBase {

	/** Text bitmaps are this many pixels per unit of the guidance map (a thousandth of a degree). */
	private static final float PIXELS_PER_UNIT = 100f;

	public final Vector3 location;

	private final TextElement label;
	private final float fadeSeconds;
	private float elapsed;

	public FadeInObject(TextElement label, float fadeSeconds, GLGeometry geometry) {
		super(label.text);
		this.label = label;
		this.fadeSeconds = fadeSeconds;
		this.geometry = geometry;
		this.location = localTranslation;
	}

	public final Vector3 getLocation() {
		return location;
	}

	@Override
	public final void update(float tpf) {
		super.update(tpf);
		elapsed += tpf;
		if (geometry != null) {
			float alpha = fadeSeconds > 0f ? Math.min(1f, elapsed / fadeSeconds) : 1f;
			geometry.setColor(1f, 1f, 1f, alpha);
		}
	}

	/** Draws the name on its quad the first time the label is drawn. */
	@Override
	public final GLGeometry updateWorldTransform() {
		if (geometry == null && label.text != null) {
			RecyclableBitmap text = GLEngine.createTextBitmap(label.text, 12 + 2 * label.size, Palette.useAltPalette);
			Quad quad = new Quad(text.getWidth() / PIXELS_PER_UNIT, text.getHeight() / PIXELS_PER_UNIT);
			quad.setTexture(text);
			quad.setSelected(true);
			quad.setColor(1f, 1f, 1f, 0f);
			geometry = quad;
		}
		return geometry;
	}
}
