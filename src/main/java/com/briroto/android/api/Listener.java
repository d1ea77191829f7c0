package com.briroto.android.api;

/**
 * Observable listener that can be started and reset.
 */
public interface Listener extends com.briroto.android.api.GObservable {
    /**
     * Resets this listener.
     */
    void reset();

    /**
     * Determines if this listener is ready to start listening.
     * @return  true if in a ready state, false otherwise.
     */
    boolean isReady();

    /**
     * Determines if this listener is paused.
     * @return true if paused.
     */
    boolean isPaused();

    /**
     * Starts the listening operation of this listener.
     * @param interval interval value
     * @param maxAge maximum age value
     * @return current status of this listener
     */
    boolean handle(int interval, int maxAge);
}
