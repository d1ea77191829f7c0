/*
 * Allocates direct buffers in native byte order, sized in elements, so a float buffer of n takes
 * 4n bytes and a short buffer 2n bytes.
 */
package se.pridatra.android.client.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class GlBuffers {

	public static ByteBuffer allocateBuffer(int capacity) {
		final ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	public static FloatBuffer allocateFloatBuffer(int capacity) {
		return allocateBuffer(4 * capacity).asFloatBuffer();
	}

	public static ShortBuffer allocateShortBuffer(int capacity) {
		return allocateBuffer(2 * capacity).asShortBuffer();
	}

}
