package se.pridatra.android.client.opengl.config;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 surface config with the given colour and depth sizes: with multisampling
 * asked for, first a 2-sample config, then NVIDIA's coverage antialiasing (the fallback, whose
 * buffer the renderer must clear too), then a plain config.
 */
public final class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
	private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

	private final int redSize;
	private final int greenSize;
	private final int blueSize;
	private final int depthSize;
	private final boolean multisampling;

	private boolean fallbackChosen;

	public MultisampleConfigChooser(int redSize, int greenSize, int blueSize, int depthSize, boolean multisampling) {
		this.redSize = redSize;
		this.greenSize = greenSize;
		this.blueSize = blueSize;
		this.depthSize = depthSize;
		this.multisampling = multisampling;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig config = null;
		if (multisampling) {
			config = first(egl, display, new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize,
					EGL10.EGL_BLUE_SIZE, blueSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_RENDERABLE_TYPE,
					EGL_OPENGL_ES2_BIT, EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 2, EGL10.EGL_NONE });
			if (config == null) {
				config = first(egl, display, new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE,
						greenSize, EGL10.EGL_BLUE_SIZE, blueSize, EGL10.EGL_DEPTH_SIZE, depthSize,
						EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_COVERAGE_BUFFERS_NV, 1,
						EGL_COVERAGE_SAMPLES_NV, 2, EGL10.EGL_NONE });
				fallbackChosen = config != null;
			}
		}
		if (config == null) {
			config = first(egl, display, new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize,
					EGL10.EGL_BLUE_SIZE, blueSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_RENDERABLE_TYPE,
					EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE });
		}
		if (config == null) {
			throw new IllegalArgumentException("No OpenGL ES 2 config found");
		}
		return config;
	}

	private static EGLConfig first(EGL10 egl, EGLDisplay display, int[] spec) {
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
			return null;
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		if (!egl.eglChooseConfig(display, spec, configs, count[0], count)) {
			return null;
		}
		return configs[0];
	}

	/**
	 * True when the coverage (NVIDIA) config was taken; it is known only once the surface has
	 * chosen its config.
	 */
	public boolean isFallbackChosen() {
		return fallbackChosen;
	}
}
