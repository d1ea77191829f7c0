package prirotor.route;

/**
 * A walk along a route that may have to wait for route parts to load.
 */
public interface Stepper {
    /**
     * Walks as far as it can; false when it stopped for want of a loaded part.
     */
    boolean step();
}
