package prirotor.map.render;

/**
 * Handed to a DatasetCache when it is made; the cache opens datasets through their databases
 * (ResourceLoader.openEntry).
 */
public final class DatasetOpener {
}
