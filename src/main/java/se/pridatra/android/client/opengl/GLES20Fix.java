/*
 * Routes two GLES20 calls either to the native fix-GLES20 library or to the stock Android
 * bindings, choosing once when the class loads. The native path is used only when
 * AdUnits.available and Application.isQnx are both false. In that case a missing library makes
 * class loading fail with a RuntimeException that includes the CPU info.
 */
package se.pridatra.android.client.opengl;

import android.opengl.GLES20;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.cpu.AdUnits;

public class GLES20Fix {

	private static boolean nativeLoaded;
	private static boolean useNativeGl;

	static {
		boolean temp = false;
		try {
			System.loadLibrary("fix-GLES20");
			temp = true;
		} catch (UnsatisfiedLinkError e) {
			// Do nothing
		}
		nativeLoaded = temp;

		if (!AdUnits.available && !Application.isQnx) {
			if (!temp) {
				throw new RuntimeException("Incompatible device detected. CPU info: "
						+ AdUnits.getCpuInfo());
			}
			useNativeGl = true;
		} else {
			useNativeGl = false;
		}
	}

	/**
	 * Both wrappers pass fixed values instead of some of their arguments: GL_FLOAT, false and 0
	 * here, and GL_TRIANGLES, GL_UNSIGNED_SHORT and 0 for drawing.
	 */
	public static void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
		if (useNativeGl) {
			glVertexAttribPointer(indx, size, GLES20.GL_FLOAT, false, stride, 0);
		} else {
			GLES20.glVertexAttribPointer(indx, size, GLES20.GL_FLOAT, false, stride, 0);
		}
	}

	public static void drawIndexedElements(int mode, int count, int type, int offset) {
		if (useNativeGl) {
			glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, 0);
		} else {
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, 0);
		}
	}

	public static native void glDrawElements(int mode, int count, int type, int offset);

	public static native void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride,
			int offset);
	
}
