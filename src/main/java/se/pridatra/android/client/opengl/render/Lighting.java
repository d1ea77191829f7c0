package se.pridatra.android.client.opengl.render;

/**
 * The light of an engine's scene: a direction each for day, dusk and night, and the direction in
 * use, which the guidance view switches with the time of day.
 */
public final class Lighting {

	private final Vector3 dayLight = new Vector3(0f, 1f, 0f);
	private final Vector3 duskLight = new Vector3(0f, 1f, 0f);
	private final Vector3 nightLight = new Vector3(0f, -1f, 0f);
	private final Vector3 direction = new Vector3(0f, 1f, 0f);
	private boolean enabled;

	public final void setDayLight(Vector3 light) {
		dayLight.set(light);
	}

	public final void setDuskLight(Vector3 light) {
		duskLight.set(light);
	}

	public final void setNightLight(Vector3 light) {
		nightLight.set(light);
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Takes one of the three lights, or any other direction, as the light in use. */
	public final void setDirection(Vector3 light) {
		direction.set(light);
	}
}
