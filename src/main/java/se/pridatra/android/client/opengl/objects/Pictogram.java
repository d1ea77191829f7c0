/*
 * Builds a road-event pictogram as a node holding two child map objects: a filled, highlighted
 * mesh made from the segment contours, and an outline mesh made from the event's coordinate
 * contour. The constructor places the node at the event position relative to the origin. It then
 * fills the shared vertex and index lists through addContour and turns them into geometry with
 * createMesh. It clears the lists and repeats these steps for the outline. The lists are set to
 * null at the end, so the helpers work only during construction.
 */
package se.pridatra.android.client.opengl.objects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.GLGeometry;
import se.pridatra.android.client.opengl.GlBuffers;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.gps.Palette;
import se.pridatra.route.guide.RoadEvent;
import se.pridatra.route.guide.RouteSegments;

public final class Pictogram extends Node {

	private ArrayList<Float> vertices;
	private ArrayList<Byte> indices;

	public Pictogram(RoadEvent roadEvent, Vector3 orgin) {
		super("Picotgram ");
		float x, y;

		// Longitude goes through scaleByCos before origin x is subtracted, while latitude minus
		// origin y is used directly; both are multiplied by 1000, and z is fixed at 0.030.
		x = (float) ((GLEngine.scaleByCos(roadEvent.longitude) - orgin.x) * 1000.);
		y = (roadEvent.latitude - orgin.y) * 1000.0f;

		setLocalTranslation(x, y, 0.030f);
		// Only the first sub-event is read and cast to RouteSegments; its segments become the
		// filling and its coords the outline.
		RouteSegments routeSegments = (RouteSegments) roadEvent.subEvents
				.elementAt(0);

		vertices = new ArrayList<Float>();
		indices = new ArrayList<Byte>();

		// All segment contours share one list; addContour offsets each contour's indices by the
		// vertices already stored.
		for (int i = 0; i < routeSegments.segments.length; i++) {
			addContour(routeSegments.segments[i], true);
		}

		GLGeometry g = createMesh(
				GLEngine.context
						.getResources()
						.getColor(
								Palette.useAltPalette ? R.color.COL_MAP_PICTOGRAM_NIGHT
										: R.color.COL_MAP_PICTOGRAM), true,
				orgin);

		g.setHighlighted(true);

		TrackedMapObject filling = new TrackedMapObject("Filling", g);
		filling.type = 9;
		this.addChild(filling);
		filling.setPickable(false);

		// Clearing first means the outline mesh holds only its own contour, and it gets no index
		// buffer because createMesh is called with false.
		vertices.clear();
		indices.clear();

		// The outline is added after the filling, so the children stay in the order filling,
		// outline.
		addContour(routeSegments.coords, false);

		g = createMesh(
				GLEngine.context
						.getResources()
						.getColor(
								Palette.useAltPalette ? R.color.COL_MAP_PICTOGRAM_OUTLINE_NIGHT
										: R.color.COL_MAP_PICTOGRAM_OUTLINE),
				false, orgin);
		g.setHighlighted(true);
		g.setFlag(1);
		TrackedMapObject outline = new TrackedMapObject("Outline", g);
		outline.type = 9;
		outline.setPickable(false);

		this.addChild(outline);

		vertices = null;
		indices = null;

	}

	/**
	 * Reads the flat array as pairs, storing the second value through scaleByCos as x, 0 as y and
	 * the first value as z; with addIndices it emits triangles (j, j+1, j+2) offset by base, e.g.
	 * 4 pairs with base 5 give (5,6,7) and (6,7,8).
	 */
	private void addContour(float[] array, boolean addIndices) {
		int base = vertices.size() / 3;
		for (int j = 0; j < array.length; j += 2) {
			vertices.add((float) GLEngine.scaleByCos(array[j + 1]));
			vertices.add(0.0f);
			vertices.add(array[j]);
		}

		if (addIndices) {
			// A contour of n points yields n-2 triangles, and fewer than three points yield none.
			int num = array.length / 2 - 2;
			for (int j = 0; j < num; j++) {
				indices.add((byte) (j + base));
				indices.add((byte) (j + 1 + base));
				indices.add((byte) (j + 2 + base));
			}
		}
	}

	/**
	 * Copies the shared vertex list into a float buffer, shifting x by origin x and turning z into
	 * -(z - origin y), then multiplying every component by 1000; e.g. x 12.5 with origin 12.0
	 * becomes 500.
	 */
	private GLGeometry createMesh(int col, boolean applyIndices, Vector3 orgin) {
		GLGeometry res = new GLGeometry();

		int size = vertices.size();

		FloatBuffer v = GlBuffers.allocateFloatBuffer(size);

		float element;

		for (int i = 0; i < size; i++) {
			element = (vertices.get(i));

			if (i % 3 == 0)
				element -= orgin.x;
			else if (i % 3 == 2)
				element = -(element - orgin.y);

			v.put(element * 1000.0f);
		}

		((Buffer) v).position(0);
		res.setVertexBuffer(v);

		if (applyIndices) {
			int indS = indices.size();
			ByteBuffer in = GlBuffers.allocateBuffer(indS);
			for (int i = 0; i < indS; i++) {
				in.put(indices.get(i));
			}

			((Buffer) in).position(0);
			res.setIndexBuffer(in);
		}

		// Splits the packed color int into red, green and blue bytes scaled to 0..1 with a fixed
		// alpha of 0.75, e.g. 0xFF8040 gives 1.0, about 0.502 and about 0.251; the int's own alpha
		// byte is ignored.
		res.setColor((float) ((col >> 16) & 0xFF) / 255,
				(float) ((col >> 8) & 0xFF) / 255,
				(float) ((col >> 0) & 0xFF) / 255, .75f);

		return res;
	}

}
