/*
 * Base for route junction items: a node position and an active flag set from outside, with id,
 * media and reset left to subclasses.
 */
package se.pridatra.route.guide;

public abstract class Junction
{
    int position;
    boolean active;

    public final int getPosition()
    {
        return position;
    }

    public abstract String getId();

    public abstract void setMedia(byte[] sign);

    public abstract void reset();

    public final boolean isActive()
    {
        return active;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }
}
