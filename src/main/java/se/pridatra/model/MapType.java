/*
 * Describes one kind of map: a type number, its allowed zoom range in pixels per longitude degree,
 * and its tile size.
 */
package se.pridatra.model;

import se.pridatra.core.request.CountingDataInputStream;

public final class MapType {
	public int type = 0;
	public float minPixPerLon = 10.24f, maxPixPerLon = 167772.16f;
	public short tileSize = 0;

	public MapType(int p_type, float p_minPixPerLon, float p_maxPixPerLon, short p_tileSize) {
		// The type, pixel-per-longitude limits and tile size passed in are all stored.
		type = p_type;
		minPixPerLon = p_minPixPerLon;
		maxPixPerLon = p_maxPixPerLon;
		tileSize = (short)((float)p_tileSize * 1.0f);
	}

	public MapType(CountingDataInputStream in) {
		// The type is a single byte and the limits are sent times 100, so 1024 becomes 10.24.
		type = in.read();
		minPixPerLon = in.readInt() / 100f;
		maxPixPerLon = in.readInt() / 100f;
		// Multiplying by 1.0 leaves the short value unchanged.
		tileSize = (short)((float)in.readShort() * 1.0f);
	}

	public final String toString() {
		return "MapType{"
			+ "type=" + type
			+ ", minPixPerLon=" + minPixPerLon
			+ ", maxPixPerLon=" + maxPixPerLon
			+ ", tileSize=" + tileSize
			+ ", tileSizeMult=1.0" + '}';
	}
}
