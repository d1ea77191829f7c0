/*
 * Holds camera placement (eye, target, up) and projection settings, and turns them into OpenGL
 * projection and view matrices. computeProjection must be called with the view size before
 * getProjectionMatrix or matrixBuffer reflect that size. It builds either a perspective matrix
 * from fieldOfView or an orthographic one from the static screenWidth and screenHeight, which are
 * -1 until assigned. computeView fills an array supplied by the caller: it uses setLookAtM in
 * perspective mode, and a fixed translation plus a 90-degree X rotation in orthographic mode.
 */
package se.pridatra.android.client.opengl;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

import se.pridatra.android.client.opengl.render.Vector3;

public final class CameraView {

	public static float screenHeight = -1f;
	public static float screenWidth = -1f;

	protected Vector3 position;

	protected Vector3 eye;
	protected Vector3 target;
	protected Vector3 up;

	private float fieldOfView;
	private float nearPlane;
	private float farPlane;

	private float aspect;

	private float[] projectionMatrix;
	public boolean orthographic;

	private int viewWidth, viewHeight;

	public FloatBuffer matrixBuffer;

	public CameraView() {
		this.position = new Vector3();
		this.eye = new Vector3();
		this.target = new Vector3();
		this.up = new Vector3(0f, 1f, 0f);

		// fieldOfView is a fraction of pi, not degrees: computeProjection takes tan(fieldOfView *
		// pi), so 0.125 gives tan(pi/8) ≈ 0.414 and a Y scale of about 2.414.
		fieldOfView = 0.125f;
		nearPlane = 0.00001F;
		farPlane = 1000F;

		projectionMatrix = new float[16];
	}

	public final Vector3 getPosition() {
		return position;
	}

	public final void setPosition(final Vector3 position) {
		this.position.set(position);
	}

	public final void setEye(final Vector3 eye) {
		this.eye.set(eye);
	}

	public final Vector3 getTarget() {
		return target;
	}

	public final void setTarget(final Vector3 target) {
		if (this.eye == null) {
			this.eye = new Vector3(target.x, target.y - 3, target.z);
		}
		this.target.set(target);
	}

	public final void setUp(final Vector3 up) {
		this.up.set(up);
	}

	public final void setFieldOfView(float fieldOfView) {
		this.fieldOfView = fieldOfView;
	}

	public final float[] computeProjection(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		aspect = viewWidth / (float) viewHeight;

		Matrix.setIdentityM(projectionMatrix, 0);
		if (!orthographic) {
			float m11 = (float) Math.tan(fieldOfView * 3.141592f);
			float zScale = (farPlane + nearPlane) / (farPlane - nearPlane);
			float zTrans = (-farPlane * 2 * nearPlane) / (farPlane - nearPlane);
			// Read column-major, as OpenGL expects, this puts -1 at row 3, column 2, so clip w
			// becomes -z. The new array replaces projectionMatrix, so arrays returned by earlier
			// calls are not updated.
			float[] tempMatrix = new float[] {
					1 / (m11 * aspect), 0, 0, 0,
					0, 1 / m11, 0, 0,
					0, 0, -zScale, -1,
					0, 0, zTrans, 0
			};
			projectionMatrix = tempMatrix;
		} else {
			// The orthographic volume is centred on the origin in screen units; for example, a
			// 480x800 screen gives left -240, right 240, bottom -400 and top 400.
			float left = -(screenWidth / 2f);
			float right = (screenWidth / 2f);
			float bottom = -(screenHeight / 2f);
			float top = (screenHeight / 2f);
			Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, nearPlane, farPlane);
		}

		// FloatBuffer.wrap shares the array rather than copying it, so the buffer follows later
		// writes to this same array.
		matrixBuffer = FloatBuffer.wrap(projectionMatrix);

		return projectionMatrix;
	}

	public final void setOrthographic(boolean orthographic) {
		this.orthographic = orthographic;
	}

	public final float[] computeView(final float[] result) {
		Matrix.setIdentityM(result, 0);

		if (orthographic) {
			Matrix.translateM(result, 0, 0, 0, -1);
			Matrix.rotateM(result, 0, 90f, 1f, 0f, 0f);
		} else {
			Matrix.setLookAtM(result, 0, eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z);
			Matrix.translateM(result, 0, 0, -1, 0);
		}

		return result;
	}

	public final float[] getProjectionMatrix() {
		return projectionMatrix;
	}

}
