package prirotor.map;

import prirotor.map.draw.BitmapImage;

/**
 * Cache record pairing a symbol key with its loaded image and a use count.
 */
final class SymbolEntry {

	BitmapImage image;
	String key;
	int refCount = 0;

	SymbolEntry() {
	}
}
