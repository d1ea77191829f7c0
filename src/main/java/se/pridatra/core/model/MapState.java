package se.pridatra.core.model;

import se.pridatra.model.GeoPoint;

/**
 * A map view's centre and scale, kept while a screen is recreated so the map shows the same place.
 */
public final class MapState {
	public final GeoPoint focus;
	public final float scale;

	public MapState(GeoPoint focus, float scale) {
		this.focus = focus;
		this.scale = scale;
	}
}
