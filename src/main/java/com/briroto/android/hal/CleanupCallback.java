/*
 * Wraps a task so that, after it runs or is cancelled, every InstanceRegistry entry stored under
 * its key is removed; a null delegate only performs the cleanup.
 */
package com.briroto.android.hal;

import com.briroto.android.kit.send.InstanceRegistry;

class CleanupCallback implements Task
{
    private Task delegate;
    private String key;

    public CleanupCallback(Task delegate, String key)
    {
        this.delegate = delegate;
        this.key = key;
    }

    @Override
    public void execute()
    {
        try
        {
            if (null != delegate)
            {
                delegate.execute();
            }
            // Runs only if the delegate returns normally; an Exception from the delegate skips
            // clearing and is swallowed.
            clear();
        }
        catch (final Exception e)
        {
        }
    }

    @Override
    public void onCancelled()
    {
        try
        {
            if (null != delegate)
            {
                delegate.onCancelled();
            }
            clear();
        }
        catch (final Exception e)
        {
        }
    }

    private void clear()
    {
        // Removes all four kinds of entry, whichever of them were actually added for this key.
        InstanceRegistry.getInstance().removeLite(key);
        InstanceRegistry.getInstance().removeClient(key);
        InstanceRegistry.getInstance().removeTicket(key);
        InstanceRegistry.getInstance().removePlatformObject(key);
    }
}
