/*
 * Checked exception raised when route data or a reference attribute cannot be handled.
 */
package prirotor;

public final class RouteException extends Exception {
    public RouteException() {
    }

    public RouteException(String message) {
        super(message);
    }
}
