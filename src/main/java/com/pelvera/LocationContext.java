package com.pelvera;

/**
 * A place the user is in, as the Xone framework reports it to the application: handed to
 * {@link XoneListener} callbacks, returned by {@link XoneManager#getCurrentContext()}, and shown by
 * a {@link XoneTip}.
 */
public interface LocationContext {
    /**
     * @return the name of the location, as shown in a tip
     */
    String getLocationName();

    /**
     * @return whether the user has closed the tip for this location
     */
    boolean getDismissedByUser();

    void setDismissedByUser(boolean dismissedByUser);

    /**
     * Sets a Runnable that is run on the main thread when the location's details change, or null
     * to remove it.
     */
    void setUpdateListener(Runnable updateListener);
}
