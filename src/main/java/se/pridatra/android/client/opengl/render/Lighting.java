package se.pridatra.android.client.opengl.render;

/**
 * The light of an engine's scene: a direction each for day, dusk and night, and the direction in
 * use, which the guidance view switches with the time of day.
 */
public final class Lighting {

	private final Matrix2 dayLight = new Matrix2(0f, 1f, 0f);
	private final Matrix2 duskLight = new Matrix2(0f, 1f, 0f);
	private final Matrix2 nightLight = new Matrix2(0f, -1f, 0f);
	private final Matrix2 direction = new Matrix2(0f, 1f, 0f);
	private boolean enabled;

	public final void setDayLight(Matrix2 light) {
		dayLight.set(light);
	}

	public final void setDuskLight(Matrix2 light) {
		duskLight.set(light);
	}

	public final void setNightLight(Matrix2 light) {
		nightLight.set(light);
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Takes one of the three lights, or any other direction, as the light in use. */
	public final void setDirection(Matrix2 light) {
		direction.set(light);
	}
}
