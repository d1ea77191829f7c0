/*
 * Map object that turns a polyline of coordinate pairs into a textured ribbon mesh and scrolls its
 * texture over time. build projects the points relative to the first one and drops points too
 * close to the previously kept one. It offsets each kept point sideways by width to get two strip
 * vertices, assigns texture coordinates from a quarter-wide column and the running length, and
 * writes indices, color and bitmap into a new DrawableMesh. update advances the mesh depth, and
 * isInView tests whether a reference point lies within 0.15 of an edge between consecutive
 * vertices. build must run before update or isInView, since both read the mesh it creates.
 */
package se.pridatra.android.client.opengl.objects;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.DrawableMesh;
import se.pridatra.android.client.opengl.GlBuffers;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.opengl.RoutePair;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.model.GeoPoint;
import se.pridatra.tiles.TrafficMessage;

public final class TrafficLines extends MapObjectBase implements ObjectVisitor {


	private DrawableMesh mesh;

	public TrafficLines(String name, TrafficMessage tm, float scrollSpeed) {
		super(name);

		this.lineStyle = tm;

		this.scrollSpeed = 0;
	}

	public float scrollSpeed = 0.0f;

	@Override
	public final void update(float tpf) {
		super.update(tpf);

		// Depth grows by scrollSpeed * tpf * 0.003 and is pulled back by 1 once past 1; e.g. depth
		// 0.8 plus a step of 0.6 becomes 0.4.
		mesh.depth += scrollSpeed * tpf * 0.003f;

		if (mesh.depth > 1f) {
			mesh.depth -= 1.0f;
		}

	}

	public GeoPoint origin;

	private float[] tmpVector = new float[3];

	private TrafficMessage lineStyle;

	public static int MODE_FIRST = 0, MODE_SECOND = 1, MODE_THIRD = 2,
			MODE_FOURTH = 3;

	/**
	 * p holds (latitude, longitude) pairs and needs at least two pairs, since the end tangents
	 * read points 1 and size-2; mode is read as a packed color, index picks a quarter of the
	 * texture width and width is the half-width of the ribbon.
	 */
	public final void build(float[] p, float scale, float zOffset, int mode,
			int width, int index) {
		origin = new GeoPoint(p[0], p[1]);
		mesh = new DrawableMesh();

		ArrayList<Vector3> points = new ArrayList<Vector3>();

		float x, y, z;
		// A far-off previous position lets the first point, which projects to (0,0), pass the
		// distance test.
		float lastX = 9999;
		float lastZ = 9999;
		for (int i = 0; i < p.length; i += 2) {
			x = NavigationGLEngine.multiply(p[i + 1], scale)
					- NavigationGLEngine.multiply(origin.longitude, scale);
			y = 0;

			z = -NavigationGLEngine.latToMercator(p[i], scale)
					+ NavigationGLEngine.latToMercator(origin.latitude, scale);

			float diffx = (x - lastX) * (x - lastX);
			float diffz = (z - lastZ) * (z - lastZ);

			// skip points closer than sqrt(300) to the last kept one, always keep the last
			if ((diffx + diffz > 300) || (i == p.length - 2)) {
				points.add(new Vector3(x, y, z));
				lastZ = z;
				lastX = x;
			}
		}

		FloatBuffer arr = GlBuffers.allocateFloatBuffer(points.size() * 6);

		Vector3 v0, v1;

		// The perpendicular in the x-z plane maps (dx,dy,dz) to (-dz,dy,dx); for direction (1,0,0)
		// it is (0,0,1), so the end vertices sit width either side of the line.
		v1 = points.get(1).subtract(points.get(0));
		Vector3 t0 = new Vector3(-v1.z, v1.y, v1.x);
		t0.normalizeLocal();
		t0.scaleLocal(width);
		Vector3 v1$ = points.get(0).add(t0); // extremeties
		Vector3 v0$ = points.get(0).subtract(t0); // extremeties

		// Each point emits its plus-offset vertex and then its minus-offset vertex, all at y 0.1,
		// so vertices 2k and 2k+1 belong to kept point k.
		arr.put(v1$.x * 1.0f);
		arr.put(0.1f);
		arr.put(v1$.z * 1.0f);

		arr.put(v0$.x * 1.0f);
		arr.put(0.1f);
		arr.put(v0$.z * 1.0f);

		// Inner points use the normalized sum of the incoming and outgoing perpendiculars, scaled
		// to width, as their offset direction.
		for (int c = 1; c < points.size() - 1; c++) {
			v0 = points.get(c + 1).subtract(points.get(c));

			Vector3 t0$ = new Vector3(-v0.z, v0.y, v0.x);
			t0$.normalizeLocal();

			v1 = points.get(c).subtract(points.get(c - 1));

			Vector3 t1 = new Vector3(-v1.z, v1.y, v1.x);
			t1.normalizeLocal();

			Vector3 tt = t0$.add(t1);
			tt.normalizeLocal();
			tt.scaleLocal(width);

			Vector3 v0$$$ = points.get(c).add(tt); // extremeties
			Vector3 v1$$$ = points.get(c).subtract(tt); // extremeties

			arr.put(v0$$$.x * 1.0f);
			arr.put(0.1f);
			arr.put(v0$$$.z * 1.0f);

			arr.put(v1$$$.x * 1.0f);
			arr.put(0.1f);
			arr.put(v1$$$.z * 1.0f);

		}

		v0 = points.get(points.size() - 1).subtract(points.get(points.size() - 2));
		Vector3 t0$ = new Vector3(-v0.z, v0.y, v0.x);
		t0$.normalizeLocal();
		t0$.scaleLocal(width);
		Vector3 v0$$ = points.get(points.size() - 1).add(t0$); // extremeties
		Vector3 v1$$ = points.get(points.size() - 1).subtract(t0$); // extremeties

		arr.put(v0$$.x * 1.0f);
		arr.put(0.1f);
		arr.put(v0$$.z * 1.0f);

		arr.put(v1$$.x * 1.0f);
		arr.put(0.1f);
		arr.put(v1$$.z * 1.0f);

		((Buffer) arr).position(0);
		mesh.setVertexBuffer(arr);

		// texture indexing
		arr = GlBuffers.allocateFloatBuffer(points.size() * 4);
		float u0 = index * 0.25f;
		float u1 = u0 + 0.25f;

		arr.put(u0);
		arr.put(0);

		arr.put(u1);
		arr.put(0);

		float v = 0;
		for (int c = 1; c < points.size(); c++) {
			v0 = points.get(c).subtract(points.get(c - 1));

			float l = v0.length() / (width * 4);

			v += l;

			arr.put(u0);
			arr.put(v);

			arr.put(u1);
			arr.put(v);
		}

		((Buffer) arr).position(0);

		mesh.setNormalBuffer(arr);

		// two triangles per segment of the strip
		int indexCount = (points.size() - 1) * 2;

		ShortBuffer s = GlBuffers.allocateShortBuffer(indexCount * 3);

		// The indices walk the interleaved left and right vertices as a strip; e.g. 3 points give
		// 6 vertices and the triangles (0,1,2), (1,2,3), (2,3,4) and (3,4,5).
		for (int i = 0; i < indexCount; i++) {
			s.put((short) (i));
			s.put((short) (i + 1));
			s.put((short) (i + 2));
		}

		((Buffer) s).position(0);

		mesh.setIndexBuffer(s);

		// Channels of mode are read through android.graphics.Color and darkened to 80%, e.g. red
		// 255 becomes 0.8, with alpha fixed at 0.8.
		mesh.setColor((Color.red(mode) / 255.0f) * .8f, (Color.green(mode) / 255.0f) * .8f, (Color.blue(mode) / 255.0f) * .8f, .80f);

		mesh.markUploaded(true);

		RecyclableBitmap png = RecyclableBitmap
				.fromResource(R.drawable.traffic_lines);

		mesh.setSource(png);
		mesh.selected = true;
	}

	public final DrawableMesh getMesh() {
		return mesh;
	}

	@Override
	public final boolean isInView(RoutePair mainPair) {
		// A duplicate shares its content but has its own position, so rewinding it leaves the mesh
		// buffer's position untouched.
		FloatBuffer vertices = mesh.getVertexBuffer().duplicate();

		((Buffer) vertices).rewind();
		Vector3 start = new Vector3(), end = new Vector3();
		boolean result = false;
		offset.copyFrom(mainPair.getFirst());

		// Each pair of consecutive vertices is scaled and translated into world space, without
		// world rotation, and tested against the reference point in the x-z plane only.
		for (int i = 0; i < vertices.capacity() - 3; i += 3) {
			start.set(vertices.get(i), vertices.get(i + 1), vertices.get(i + 2));
			start.multLocal(worldScale).addLocal(worldTranslation);
			end.set(vertices.get(i + 3), vertices.get(i + 4), vertices.get(i + 5));
			end.multLocal(worldScale).addLocal(worldTranslation);

			float x = start.x - offset.x;
			float z = start.z - offset.z;

			float dx = end.x - start.x;
			float dz = end.z - start.z;
			float l2 = dx * dx + dz * dz;

			// t is the projection of the point onto the edge times the edge length; outside 0..l2
			// the point lies beyond an end, so the nearer endpoint is tested. E.g. start at
			// offset+(1,0) and end at offset+(3,0) give t = -2, and the nearest squared distance
			// of 1 fails.
			float t = -x * dx + -z * dz;

			if (t < 0 || t > l2) {
				dx = end.x - offset.x;
				dz = end.z - offset.z;

				float startDistSq = x * x + z * z;
				float endDistSq = dx * dx + dz * dz;
				float nearestDistSq = (startDistSq < endDistSq) ? startDistSq : endDistSq;
				if (nearestDistSq < .15f * .15f) {
					return true;
				}
			} else {
				// Area squared over l2 is the squared perpendicular distance; e.g. start at
				// offset+(-1,0.1) and end at offset+(1,0.1) give area 0.2 and distance 0.01, which
				// is below 0.0225, so the result is true.
				float area = z * dx - x * dz;
				float dist = area * area / l2;

				if (dist < .15f * .15f) {
					return true;
				}
			}
		}

		return result;
	}
}
