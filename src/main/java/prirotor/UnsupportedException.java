package prirotor;

/**
 * Thrown by a cursor asked for geometry its class depth does not have.
 */
final class UnsupportedException extends RuntimeException {
}
