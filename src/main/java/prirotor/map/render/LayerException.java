package prirotor.map.render;

/**
 * Raised when a map layer cannot be set up, e.g. its dataset is not available.
 */
public final class LayerException extends Exception {
	public LayerException(String message) {
		super(message);
	}
}
