package se.pridatra.android.client.opengl;

/**
 * Interface to listen for redraw requests.
 */
public interface MapRedrawListener
{
    /**
     * Called when the map needs to be drawn again.
     */
    void redraw();

}
