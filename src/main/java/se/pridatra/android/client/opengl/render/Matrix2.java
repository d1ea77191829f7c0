package se.pridatra.android.client.opengl.render;

/**
 * A point or direction in the engine's 3D space (x east, y up, z south on the map plane). The
 * methods ending in Local and the ones given a store change this vector or the store; the others
 * return a new vector.
 */
public final class Matrix2 {

	public float x;
	public float y;
	public float z;

	public Matrix2() {
	}

	public Matrix2(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final Matrix2 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public final Matrix2 set(Matrix2 v) {
		return set(v.x, v.y, v.z);
	}

	public final Matrix2 copyFrom(Matrix2 v) {
		return set(v.x, v.y, v.z);
	}

	public final Matrix2 setTranslation(float x, float y, float z) {
		return set(x, y, z);
	}

	/** Moves this point by the given amounts. */
	public final Matrix2 translate(float dx, float dy, float dz) {
		return set(x + dx, y + dy, z + dz);
	}

	public final Matrix2 add(Matrix2 v) {
		return new Matrix2(x + v.x, y + v.y, z + v.z);
	}

	public final Matrix2 plus(Matrix2 v) {
		return add(v);
	}

	public final Matrix2 plus(Matrix2 v, Matrix2 store) {
		if (store == null)
			store = new Matrix2();
		return store.set(x + v.x, y + v.y, z + v.z);
	}

	public final Matrix2 addLocal(Matrix2 v) {
		return set(x + v.x, y + v.y, z + v.z);
	}

	public final Matrix2 addInPlace(Matrix2 v) {
		return addLocal(v);
	}

	public final Matrix2 subtract(Matrix2 v) {
		return new Matrix2(x - v.x, y - v.y, z - v.z);
	}

	public final Matrix2 minus(Matrix2 v) {
		return subtract(v);
	}

	public final Matrix2 minus(Matrix2 v, Matrix2 store) {
		if (store == null)
			store = new Matrix2();
		return store.set(x - v.x, y - v.y, z - v.z);
	}

	/** Component-wise product, as used to apply a scale vector. */
	public final Matrix2 multLocal(Matrix2 v) {
		return set(x * v.x, y * v.y, z * v.z);
	}

	public final Matrix2 scale(float f) {
		return set(x * f, y * f, z * f);
	}

	public final Matrix2 scaleLocal(float f) {
		return scale(f);
	}

	public final float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public final float distanceTo(Matrix2 v) {
		float dx = x - v.x;
		float dy = y - v.y;
		float dz = z - v.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Scales this vector to length 1; a zero vector stays zero. */
	public final Matrix2 normalize() {
		float l = length();
		if (l != 0f)
			scale(1f / l);
		return this;
	}

	public final Matrix2 normalizeLocal() {
		return normalize();
	}

	public final Matrix2 normalized() {
		return new Matrix2(x, y, z).normalize();
	}

	/** Keeps this vector's length and turns it along the given direction. */
	public final Matrix2 setDirection(Matrix2 direction) {
		float l = length();
		set(direction).normalize();
		return scale(l);
	}

	/** The point a fraction t of the way from a to b (t 0 gives a, 1 gives b). */
	public static Matrix2 lerp(Matrix2 a, Matrix2 b, float t) {
		return new Matrix2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
