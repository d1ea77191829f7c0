/*
 * Geometry for a flat width-by-height rectangle in the x-y plane, built from four vertices and the
 * two triangles (0,1,2) and (1,3,2), plus eight fixed values passed to setNormals. The center byte
 * chooses which point of the rectangle sits at the local origin. The shorter constructors pass 1,
 * which falls to the centered layout.
 */
package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.GLGeometry;

public final class Quad extends GLGeometry {
	protected float height;
	private float width;

	public Quad() {
		this(1, 1);
	}

	public Quad(float width, float height) {
		this(width, height, (byte) 1);
	}

	public Quad(float width, float height, byte center) {
		float n[] = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
		byte i[] = { 0, 1, 2, 1, 3, 2 };
		float vertices[] = null;

		// center picks the anchor: 0 bottom-left, 2 bottom-right,
		// 3 bottom-center, anything else the middle of the quad
		switch (center) {
		// Centered layout, e.g. width 4 and height 2 span x -2..2 and y -1..1.
		default:
			float hwidth = width * 0.5f;
			float hheight = height * 0.5f;
			vertices = new float[] { 
					-hwidth, -hheight, 0,
					hwidth, -hheight, 0,
					-hwidth, hheight, 0,
					hwidth, hheight, 0
					};
			break;
		case 3:
			float hwidth$ = width * 0.5f;
			vertices = new float[] { 
					-hwidth$, 0, 0,
					hwidth$, 0, 0, 
					-hwidth$, height, 0,
					hwidth$, height, 0 };
			break;
		
		// x runs from -width to 0, so the right edge sits on the origin.
		case 2:
			vertices = new float[] { 
					-width, 0, 0, 
					0, 0, 0, 
					-width, height, 0,
					0, height, 0 };
			break;
		case 0:
			vertices = new float[] { 
					0, 0, 0, 
					width, 0, 0, 
					0, height, 0,
					width, height, 0 };
			break;
		}

		setIndices(i);
		setVertices(vertices);

		setNormals(n);

		this.width = width;
		this.height = height;
	}

	public final float getWidth() {
		return width;
	}

}
