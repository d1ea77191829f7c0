package se.pridatra.android.client.opengl.resource;

import se.pridatra.android.client.opengl.config.GL2Renderer;

/**
 * The GL state an engine reloads when it resumes. Textures are not kept here: a geometry whose
 * texture was lost with the GL context asks for it again when drawn.
 */
public final class GLResources {

	private GLResources() {
	}

	/** Makes the next frame read the map background colour again. */
	public static void reload() {
		GL2Renderer.requestBackgroundUpdate();
	}
}
