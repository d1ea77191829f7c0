/*
 * Holds one mesh's vertex, normal, index and texture-coordinate buffers together with its color,
 * line width, texture bitmap, texture id and display flags. Arrays passed in are copied into new
 * buffers, ready buffers are kept as given, and the vertex and index counts are derived from their
 * sizes. The bitmap and its GL id are tracked separately: setTexture clears the id, and
 * setTextureId later assigns one.
 */
package se.pridatra.android.client.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.util.RecyclableBitmap;

/**
 * Mesh data for a geom
 */
public class GLGeometry {
	
	/** Vertex and normal data */
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer normalBuffer;
	
	private Buffer indexBuffer = null;
	
	private FloatBuffer texCoordBuffer = null;
	
	/** Texture for this mesh */
	private RecyclableBitmap texture;
	private int textureId = -1;
	
	private boolean textured = false;
	
	/** Material properties */
	
	protected float lineWidth = 2f;
	
	private boolean visible = true;
	private boolean depthTest	= true;
	private boolean selected = false;
	private boolean hidden = false;
	
	/** Color */
	private final float[] color = { 1f, 1f, 1f, 1f };
	
	/**
	 * Both counts stay -1 until indices or vertices are set.
	 */
	private	int indexCount = -1;
	
	private int vertexCount = -1;
	
	private Vector3 origin = new Vector3(0,0,0);
	
	
	public float posX = 0;
	public float posY = 0;
	public float posZ = 0;
	
	public int hint1 = -1;
	public int hint2 = -1;
	
	public int hint3 = -1;
	public int hint4 = -1;
	
	/**
	 * Sets the vertices of the mesh
	 * 
	 * @param vertices
	 *            the vertices
	 */
	public final void setVertices(float[] vertices) {
		// Counts whole vertices of three floats, so 12 floats give 4 vertices; the buffer is
		// rewound so reads start at the first vertex.
		vertexBuffer = GlBuffers.allocateFloatBuffer(vertices.length * 4);
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		vertexCount = vertices.length / 3;
	}
	
	public final void setVertexBuffer(FloatBuffer vertexBuffer) {
		this.vertexBuffer = vertexBuffer;
		// Uses capacity rather than remaining, so the whole buffer is counted whatever its
		// position.
		vertexCount = this.vertexBuffer.capacity() / 3;
	}
	
	public final FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	/**
	 * Sets the indices of the mesh
	 * 
	 * @param indices
	 *            the indices
	 */
	protected final void setIndices(byte[] indices) {
		// Indices are stored one byte each, so indexCount equals the array length.
		indexBuffer = GlBuffers.allocateBuffer(indices.length);
		((ByteBuffer) indexBuffer).put(indices);
		indexBuffer.position(0);
		indexCount = indices.length;
	}
	
	public final Buffer getIndexBuffer() {
		return indexBuffer;
	}
			
	public final int getIndexCount() {
		return indexCount;
	}

	/**
	 * Sets the normals of the mesh
	 * 
	 * @param normals
	 *            the normals
	 */
	protected final void setNormals(float[] normals) {
		normalBuffer = GlBuffers.allocateFloatBuffer(normals.length);
		normalBuffer.put(normals);
		normalBuffer.position(0);
	}

	/**
	 * sets the material color of the material properties of this mesh
	 * 
	 * @param r
	 *            the red color component [0.0 - 1.0]
	 * @param g
	 *            the green color component [0.0 - 1.0]
	 * @param b
	 *            the blue color component [0.0 - 1.0]
	 * @param a
	 *            the alpha color component [0.0 - 1.0]
	 */
	public final void setColor(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	/**
	 * Copies the four components into result, allocating a new array when result is null, so
	 * callers never hold the internal array.
	 */
	public final float[] getColor(float[] result) {
		if (result == null)
			result = new float[4];

		result[0] = color[0];
		result[1] = color[1];
		result[2] = color[2];
		result[3] = color[3];
		return result;
	}

	private int flag = 0;
	
	public final FloatBuffer getTexCoordBuffer() {
		return texCoordBuffer;
	}

	/**
	 * The previous bitmap is passed to recycleIfOwned, and the id is reset to -1 with textured
	 * false, so the mesh counts as untextured until setTextureId supplies an id for the new
	 * bitmap.
	 */
	public final synchronized void setTexture(RecyclableBitmap m) {
		if (texture != null)
			this.texture.recycleIfOwned();
		texture = m;
		textureId = -1;
		textured = false;		
	}

	public final RecyclableBitmap getTexture() {
		return texture;
	}
	
	public final FloatBuffer getNormalBuffer() {
		return normalBuffer;
	}

	public final int getTextureId() {
		return textureId;
	}

	/**
	 * Assigning an id is what marks the mesh as textured.
	 */
	public final void setTextureId(int textureId) {
		this.textured = true;
		this.textureId = textureId;
	}
	
	public final boolean isTextured() {
		return textured;
	}
	
	public final void setTexCoords(FloatBuffer texCoordBuffer) {
		this.texCoordBuffer = texCoordBuffer;
		this.texCoordBuffer.position( 0 );
	}

	public final void setIndexBuffer(ByteBuffer indexBuffer) {
		this.indexBuffer = indexBuffer;
		this.indexBuffer.position(0);
		// The count is the buffer's capacity, one index per byte.
		indexCount= this.indexBuffer.capacity();
	}

	public final int getFlag() {
		return flag;
	}

	public final void setFlag(int flag) {
		this.flag = flag;
	}

	public final int getVertexCount() {
		return vertexCount;
	}

	public final float getLineWidth() {
		return lineWidth;
	}

	public final boolean isDepthTest() {
		return depthTest;
	}

	/**
	 * Reports the selected flag written by setSelected.
	 */
	public final boolean isBlendEnabled() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Writes the visible flag read by isVisible.
	 */
	public final void setPickable(boolean visible) {
		this.visible = visible;
	}

	public final boolean isHidden() {
		return hidden;
	}

	/**
	 * Writes the hidden flag read by isHidden.
	 */
	public final void setHighlighted(boolean hidden) {
		this.hidden = hidden;
	}
}
