package com.pelvera;

/**
 * Receives the location events of the Xone framework; set with
 * {@link XoneManager#setListener(XoneListener)}. Called on the framework's service thread.
 */
public interface XoneListener {
    /**
     * The user has entered a location.
     */
    void onEnteredXoneLocation(LocationContext context);

    /**
     * The user has left a location.
     */
    void onExitedXoneLocation(LocationContext context);
}
