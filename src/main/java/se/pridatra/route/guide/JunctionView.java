/*
 * Junction holding an id, a short priority and optional image media, turned from raw bytes into
 * ImageData by the app codec.
 */
package se.pridatra.route.guide;

import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ImageData;

public final class JunctionView extends Junction
{
    private ImageData media;
    private String id;
    /**
     * Route.read also uses this as a distance budget when copying views onto earlier junctions.
     */
    private short priority;

    /**
     * Drops only the media; id and priority stay.
     */
    public final void reset()
    {
        media = null;
    }

    public final String getId()
    {
        return id;
    }

    public final short getPriority()
    {
        return priority;
    }

    public JunctionView(String id, short priority)
    {
        this.id = id;
        this.priority = priority;
    }

    public final void setMedia(byte[] data)
    {
        media = AppServices.codec.wrapBytes(data);
    }

    public final ImageData getMedia()
    {
        return media;
    }

    public final String toString()
    {
        return new StringBuffer("JunctionView: id=").append(id).
                append(" requested=").append(active).append(" hasMedia=").
                append(media != null).toString();
    }
}
