package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.net.Contact;

/**
 * Source of points and drawables for a layer.
 */
public interface LayerSource extends GCommon
{
    /**
     * Attaches a listener to the layer source.
     * @param listener  The source listener.
     * @param scheduler  Task scheduler for handling thread work.
     */
    public void attachListener(SourceListener listener, TaskScheduler scheduler);

    /**
     * Gets all the associated points for this layer.
     *
     * @return A list of contact entries for this particular layer.
     */
    public VectorArray<Contact> getPoints();

    /** Refreshes the source. */
    public void refresh();

    /**
     * Set the layer as active or not active.
     * @param selected  True if this layer is active.
     */
    public void setActive(boolean selected);

    /** Stops the property source. */
    public void stop();

    /** Gets the drawable for the given ID. */
    public GDrawable getDrawable(long sharingId);


}
