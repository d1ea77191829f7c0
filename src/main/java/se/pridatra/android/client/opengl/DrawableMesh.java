package se.pridatra.android.client.opengl;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import se.pridatra.android.client.util.RecyclableBitmap;

/**
 * Mesh data with 16-bit indices, for meshes with more vertices than GLGeometry's byte indices
 * reach: vector map layers, routes and traffic lines. The texcoord buffer carries four colour
 * floats a vertex when there is no texture; the normal buffer carries the texture coordinates.
 * Meshes moved into GL buffer objects keep the buffer names in the three handles (-1 for none).
 */
public final class DrawableMesh {

	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer normalBuffer;
	private ShortBuffer indexBuffer;

	private int vertexCount = -1;
	private int indexCount = -1;

	private final float[] color = { 1f, 1f, 1f, 1f };

	private RecyclableBitmap source;
	private int textureId = -1;
	private boolean textureIdSet = false;

	private boolean uploaded = false;
	private boolean visible = true;

	/** Texture scroll along v, added up by animated meshes. */
	public float depth = 0f;

	/** Draws with the uniform alpha colour (premultiplied white) instead of the mesh colours. */
	public boolean selected = false;

	public int programHandle = -1;
	public int texCoordHandle = -1;
	public int positionHandle = -1;

	protected float lineWidth = 2f;

	private int drawMode = 0;

	/** Vertex count at three floats a vertex; null clears the buffer and keeps the count. */
	public final void setVertexBuffer(FloatBuffer vertexBuffer) {
		this.vertexBuffer = vertexBuffer;
		if (vertexBuffer != null)
			vertexCount = vertexBuffer.capacity() / 3;
	}

	public final FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	public final void setTexCoordBuffer(FloatBuffer texCoordBuffer) {
		this.texCoordBuffer = texCoordBuffer;
		if (texCoordBuffer != null)
			texCoordBuffer.position(0);
	}

	public final FloatBuffer getTexCoordBuffer() {
		return texCoordBuffer;
	}

	public final void setNormalBuffer(FloatBuffer normalBuffer) {
		this.normalBuffer = normalBuffer;
	}

	public final FloatBuffer getNormalBuffer() {
		return normalBuffer;
	}

	/** Index count at one short an index; null clears the buffer and keeps the count. */
	public final void setIndexBuffer(ShortBuffer indexBuffer) {
		this.indexBuffer = indexBuffer;
		if (indexBuffer != null) {
			indexBuffer.position(0);
			indexCount = indexBuffer.capacity();
		}
	}

	public final ShortBuffer getIndexBuffer() {
		return indexBuffer;
	}

	public final int getIndexCount() {
		return indexCount;
	}

	public final int getVertexCount() {
		return vertexCount;
	}

	public final void setColor(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	public final float[] getColor(float[] result) {
		if (result == null)
			result = new float[4];
		System.arraycopy(color, 0, result, 0, 4);
		return result;
	}

	/** The bitmap to upload as this mesh's texture; a new one waits for setTextureId again. */
	public final synchronized void setSource(RecyclableBitmap source) {
		if (this.source != null && this.source != source)
			this.source.recycleIfOwned();
		this.source = source;
		textureId = -1;
		textureIdSet = false;
	}

	public final RecyclableBitmap getSource() {
		return source;
	}

	public final void setTextureId(int textureId) {
		this.textureId = textureId;
		this.textureIdSet = true;
	}

	public final int getTextureId() {
		return textureId;
	}

	public final boolean isTextureIdSet() {
		return textureIdSet;
	}

	/** Meshes marked uploaded are blended with straight alpha. */
	public final void markUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public final boolean isUploaded() {
		return uploaded;
	}

	/** Whether the mesh's colours are applied at all. */
	public final boolean isVisible() {
		return visible;
	}

	public final boolean isDirty() {
		return selected;
	}

	/** 0 indexed triangles, 1 a closed line loop, 2 an open line strip. */
	public final int getDrawMode() {
		return drawMode;
	}

	public final float getLineWidth() {
		return lineWidth;
	}
}
