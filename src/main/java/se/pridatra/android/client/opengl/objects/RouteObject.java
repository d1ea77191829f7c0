package se.pridatra.android.client.opengl.objects;

import android.graphics.Color;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import se.pridatra.android.client.opengl.DrawableMesh;
import se.pridatra.android.client.opengl.GlBuffers;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.model.GeoPoint;

/**
 * A part of a route on the navigation map: a ribbon of the route's colour along its points, with
 * a darker, wider outline under it for the outlined style. Vertices are map pixels at the given
 * pixel scale from the first point (position), on the x/z plane (x east, -z north), so the object
 * is placed at its position like any map object. The ribbon keeps the same width on screen: the
 * map is drawn at targetScale, so its half width in map pixels is 3 dp * pixelScale / targetScale.
 */
public final class RouteObject extends MapObjectBase {

	/** The point the mesh is built around. */
	public GeoPoint position;

	private DrawableMesh routeMesh;
	private DrawableMesh outlineMesh;

	/** A route part over points[first] to points[last]. */
	public RouteObject(GeoPoint[] points, int first, int last, float pixelScale, float density, int color,
			float targetScale, int style) {
		super("Route");
		float[] coords = new float[(last - first + 1) * 2];
		for (int i = first, k = 0; i <= last; i++) {
			coords[k++] = points[i].latitude;
			coords[k++] = points[i].longitude;
		}
		build(coords, pixelScale, density, color, targetScale, style);
	}

	/** A route part over the latitude, longitude pairs coords[from] to coords[to - 1]. */
	public RouteObject(float[] coords, int from, int to, float pixelScale, float density, int color,
			float targetScale, int style) {
		super("Route");
		float[] part = new float[(to - from) & ~1];
		System.arraycopy(coords, from, part, 0, part.length);
		build(part, pixelScale, density, color, targetScale, style);
	}

	private void build(float[] coords, float pixelScale, float density, int color, float targetScale, int style) {
		if (coords.length < 2)
			return;
		position = new GeoPoint(coords[0], coords[1]);
		ArrayList<Vector3> points = new ArrayList<Vector3>();
		float originX = position.longitude * pixelScale;
		float originZ = -NavigationGLEngine.latToMercator(position.latitude, pixelScale);
		for (int i = 0; i + 1 < coords.length; i += 2) {
			Vector3 p = new Vector3(coords[i + 1] * pixelScale - originX, 0f,
					-NavigationGLEngine.latToMercator(coords[i], pixelScale) - originZ);
			// Repeated points would give no direction to the ribbon.
			if (points.isEmpty() || points.get(points.size() - 1).distanceTo(p) > 0.01f)
				points.add(p);
		}
		if (points.size() < 2)
			return;

		float halfWidth = 3f * density * pixelScale / (targetScale > 0f ? targetScale : pixelScale);
		routeMesh = ribbon(points, halfWidth);
		routeMesh.setColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
		if (style == TrafficLines.MODE_THIRD) {
			outlineMesh = ribbon(points, halfWidth * 1.5f);
			outlineMesh.setColor(Color.red(color) / 255f * 0.6f, Color.green(color) / 255f * 0.6f,
					Color.blue(color) / 255f * 0.6f, 1f);
		}
	}

	/**
	 * Two vertices a point, halfWidth to each side of the line (at joints along the mean of the
	 * two segments' normals), and two triangles a segment.
	 */
	private static DrawableMesh ribbon(ArrayList<Vector3> points, float halfWidth) {
		int n = points.size();
		FloatBuffer vertices = GlBuffers.allocateFloatBuffer(n * 6);
		for (int i = 0; i < n; i++) {
			Vector3 normal = new Vector3();
			if (i > 0)
				normal.addLocal(sideOf(points.get(i - 1), points.get(i)));
			if (i < n - 1)
				normal.addLocal(sideOf(points.get(i), points.get(i + 1)));
			normal.normalize().scale(halfWidth);
			Vector3 p = points.get(i);
			vertices.put(p.x + normal.x).put(0f).put(p.z + normal.z);
			vertices.put(p.x - normal.x).put(0f).put(p.z - normal.z);
		}
		vertices.position(0);

		ShortBuffer indices = GlBuffers.allocateShortBuffer((n - 1) * 6);
		for (int i = 0; i < (n - 1) * 2; i++) {
			indices.put((short) i).put((short) (i + 1)).put((short) (i + 2));
		}
		indices.position(0);

		DrawableMesh mesh = new DrawableMesh();
		mesh.setVertexBuffer(vertices);
		mesh.setIndexBuffer(indices);
		return mesh;
	}

	/** The unit normal to the left of the segment from a to b on the map plane. */
	private static Vector3 sideOf(Vector3 a, Vector3 b) {
		return new Vector3(-(b.z - a.z), 0f, b.x - a.x).normalize();
	}

	public final DrawableMesh getRouteMesh() {
		return routeMesh;
	}

	public final DrawableMesh getOutlineMesh() {
		return outlineMesh;
	}
}
