package com.briroto.android.hal;

import com.briroto.android.kit.send.BrirotoRegistry;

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
        BrirotoRegistry.getInstance().removeLite(key);
        BrirotoRegistry.getInstance().removeBriroto(key);
        BrirotoRegistry.getInstance().removeTicket(key);
        BrirotoRegistry.getInstance().removePlatformObject(key);
    }
}
