package se.pridatra.android.client.opengl.render;

/**
 * A rotation held as a unit quaternion (x, y, z, w); new Rotation() turns nothing. The renderer
 * reads the fields directly: the angle is 2 * acos(w) about the axis (x, y, z).
 */
public final class Rotation {

	public float x;
	public float y;
	public float z;
	public float w = 1f;

	public final Rotation set(Rotation r) {
		x = r.x;
		y = r.y;
		z = r.z;
		w = r.w;
		return this;
	}

	public final Rotation copyFrom(Rotation r) {
		return set(r);
	}

	/**
	 * Sets the rotation from angles in radians about x, y and z (z first, then y, then x): set(-pi/2,
	 * 0, 0) lays an upright quad flat on the map plane, and a y angle turns it about the vertical.
	 */
	public final Rotation set(float xAngle, float yAngle, float zAngle) {
		float sinZ = (float) Math.sin(zAngle * 0.5f);
		float cosZ = (float) Math.cos(zAngle * 0.5f);
		float sinY = (float) Math.sin(yAngle * 0.5f);
		float cosY = (float) Math.cos(yAngle * 0.5f);
		float sinX = (float) Math.sin(xAngle * 0.5f);
		float cosX = (float) Math.cos(xAngle * 0.5f);

		float cosYcosZ = cosY * cosZ;
		float sinYsinZ = sinY * sinZ;
		float cosYsinZ = cosY * sinZ;
		float sinYcosZ = sinY * cosZ;

		w = cosYcosZ * cosX - sinYsinZ * sinX;
		x = cosYcosZ * sinX + sinYsinZ * cosX;
		y = sinYcosZ * cosX + cosYsinZ * sinX;
		z = cosYsinZ * cosX - sinYcosZ * sinX;
		return normalize();
	}

	public final Rotation fromAngles(float xAngle, float yAngle, float zAngle) {
		return set(xAngle, yAngle, zAngle);
	}

	public final Rotation toMatrix(float xAngle, float yAngle, float zAngle) {
		return set(xAngle, yAngle, zAngle);
	}

	public final Rotation toTransform(float xAngle, float yAngle, float zAngle) {
		return set(xAngle, yAngle, zAngle);
	}

	private Rotation normalize() {
		float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		if (n != 0f) {
			x /= n;
			y /= n;
			z /= n;
			w /= n;
		}
		return this;
	}

	/** Stores this rotation followed by q (this * q) in store, which may be this or q. */
	public final Rotation multiply(Rotation q, Rotation store) {
		if (store == null)
			store = new Rotation();
		float qx = q.x, qy = q.y, qz = q.z, qw = q.w;
		float rx = x * qw + y * qz - z * qy + w * qx;
		float ry = -x * qz + y * qw + z * qx + w * qy;
		float rz = x * qy - y * qx + z * qw + w * qz;
		float rw = -x * qx - y * qy - z * qz + w * qw;
		store.x = rx;
		store.y = ry;
		store.z = rz;
		store.w = rw;
		return store;
	}

	/** Rotates v and stores the result in store, which may be v. */
	public final Vector3 transform(Vector3 v, Vector3 store) {
		if (store == null)
			store = new Vector3();
		float vx = v.x, vy = v.y, vz = v.z;
		// v' = v + 2w(q x v) + 2 q x (q x v)
		float tx = 2f * (y * vz - z * vy);
		float ty = 2f * (z * vx - x * vz);
		float tz = 2f * (x * vy - y * vx);
		store.x = vx + w * tx + (y * tz - z * ty);
		store.y = vy + w * ty + (z * tx - x * tz);
		store.z = vz + w * tz + (x * ty - y * tx);
		return store;
	}

	/** Turns this rotation the fraction t of the way toward target along the shortest arc. */
	public final Rotation interpolateTo(Rotation target, float t) {
		float tx = target.x, ty = target.y, tz = target.z, tw = target.w;
		float cos = x * tx + y * ty + z * tz + w * tw;
		if (cos < 0f) {
			cos = -cos;
			tx = -tx;
			ty = -ty;
			tz = -tz;
			tw = -tw;
		}
		float a = 1f - t;
		float b = t;
		if (1f - cos > 0.001f) {
			float theta = (float) Math.acos(cos);
			float sin = (float) Math.sin(theta);
			a = (float) Math.sin(a * theta) / sin;
			b = (float) Math.sin(t * theta) / sin;
		}
		x = a * x + b * tx;
		y = a * y + b * ty;
		z = a * z + b * tz;
		w = a * w + b * tw;
		return normalize();
	}
}
