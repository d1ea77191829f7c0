package se.pridatra.gps;

/**
 * The map's colour table, indexed by the colour codes of the vector map elements (0xRRGGBB).
 * activeColors is the table in use: standardColors by day, alternateColors at night, with
 * useAltPalette telling which. Codes used by the vector map: 214 and 216-218 area symbols, 220
 * the route, 225-227 road fills (minor, medium, major) and 232-234 their outlines.
 */
public final class Palette {

	public static final int[] standardColors = new int[256];
	public static final int[] alternateColors = new int[256];

	public static int[] activeColors = standardColors;

	public static boolean useAltPalette = false;

	static {
		set(214, 0xE0E0DC, 0x3A3A40);
		set(216, 0xAAD3F2, 0x1E3250);
		set(217, 0xC8E6B4, 0x24402A);
		set(218, 0xF2EADC, 0x40382E);
		set(220, 0x2F6FE0, 0x5C9CFF);
		set(225, 0xFFFFFF, 0x6E6E78);
		set(226, 0xFFF3A0, 0x8C8250);
		set(227, 0xFFB050, 0xB4783C);
		set(232, 0xA0A0A0, 0x28282E);
		set(233, 0xC8A050, 0x3C3220);
		set(234, 0xB46428, 0x46281A);
	}

	private static void set(int code, int day, int night) {
		standardColors[code] = day;
		alternateColors[code] = night;
	}

	private Palette() {
	}
}
