package se.pridatra.android.client.opengl.render;

/**
 * A point or direction in the engine's 3D space (x east, y up, z south on the map plane). The
 * methods ending in Local and the ones given a store change this vector or the store; the others
 * return a new vector.
 */
public final class Vector3 {

	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public final Vector3 set(Vector3 v) {
		return set(v.x, v.y, v.z);
	}

	public final Vector3 copyFrom(Vector3 v) {
		return set(v.x, v.y, v.z);
	}

	public final Vector3 setTranslation(float x, float y, float z) {
		return set(x, y, z);
	}

	/** Moves this point by the given amounts. */
	public final Vector3 translate(float dx, float dy, float dz) {
		return set(x + dx, y + dy, z + dz);
	}

	public final Vector3 add(Vector3 v) {
		return new Vector3(x + v.x, y + v.y, z + v.z);
	}

	public final Vector3 plus(Vector3 v) {
		return add(v);
	}

	public final Vector3 plus(Vector3 v, Vector3 store) {
		if (store == null)
			store = new Vector3();
		return store.set(x + v.x, y + v.y, z + v.z);
	}

	public final Vector3 addLocal(Vector3 v) {
		return set(x + v.x, y + v.y, z + v.z);
	}

	public final Vector3 addInPlace(Vector3 v) {
		return addLocal(v);
	}

	public final Vector3 subtract(Vector3 v) {
		return new Vector3(x - v.x, y - v.y, z - v.z);
	}

	public final Vector3 minus(Vector3 v) {
		return subtract(v);
	}

	public final Vector3 minus(Vector3 v, Vector3 store) {
		if (store == null)
			store = new Vector3();
		return store.set(x - v.x, y - v.y, z - v.z);
	}

	/** Component-wise product, as used to apply a scale vector. */
	public final Vector3 multLocal(Vector3 v) {
		return set(x * v.x, y * v.y, z * v.z);
	}

	public final Vector3 scale(float f) {
		return set(x * f, y * f, z * f);
	}

	public final Vector3 scaleLocal(float f) {
		return scale(f);
	}

	public final float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public final float distanceTo(Vector3 v) {
		float dx = x - v.x;
		float dy = y - v.y;
		float dz = z - v.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Scales this vector to length 1; a zero vector stays zero. */
	public final Vector3 normalize() {
		float l = length();
		if (l != 0f)
			scale(1f / l);
		return this;
	}

	public final Vector3 normalizeLocal() {
		return normalize();
	}

	public final Vector3 normalized() {
		return new Vector3(x, y, z).normalize();
	}

	/** Keeps this vector's length and turns it along the given direction. */
	public final Vector3 setDirection(Vector3 direction) {
		float l = length();
		set(direction).normalize();
		return scale(l);
	}

	/** The point a fraction t of the way from a to b (t 0 gives a, 1 gives b). */
	public static Vector3 lerp(Vector3 a, Vector3 b, float t) {
		return new Vector3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
