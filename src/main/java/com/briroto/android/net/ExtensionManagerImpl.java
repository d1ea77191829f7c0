package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/**
 * Holds the registered extensions and starts each one against the client. It tracks one active
 * extension and falls back to a default name when that extension deactivates.
 */
class ExtensionManagerImpl implements ChannelListener, ChannelManager
{
    /**
     * Constructor.
     */
    public ExtensionManagerImpl()
    {
        mExtensions = new VectorArray<Channel>();
        mActive = false;
    }

    @Override
    public void addChannel(Channel extension)
    {
        // Extensions added before setBriroto are only stored. setBriroto starts them later.
        mExtensions.addElement(extension);

        // If API is already set, we're good, just invoke start
        if (null != mApi)
        {
            extension.start(mApi, getExtensionManager());
            // A late-added extension is told it is inactive when the manager is inactive, so it
            // matches the state already pushed to the others.
            if (!mActive)
            {
                extension.setActive(false);
            }
        }
    }

    @Override
    public void addChannel(Channel extension, boolean activate)
    {
        // Intentionally does nothing.
    }

    @Override
    public void setActive(boolean active)
    {
        // The state is pushed to extensions only when it changes, so repeated calls with the same
        // value do nothing.
        if (mActive != active)
        {
            // Store new state
            mActive = active;

            // Update extensions
            int count = mExtensions.size();
            for (int ii=0; ii<count; ++ii)
            {
                mExtensions.elementAt(ii).setActive(mActive);
            }
        }
    }

    @Override
    public void setClient(BrirotoClient briroto)
    {
        // Store API
        mApi = briroto;
        // The same wrapped listener is handed to every extension started in this loop.
        final ChannelListener self = getExtensionManager();

        // Start all registered extensions
        int count = mExtensions.size();
        for (int ii=0; ii<count; ++ii)
        {
            mExtensions.elementAt(ii).start(mApi, self);
        }
    }

    @Override
    public void stop()
    {
        int count = mExtensions.size();
        for (int ii=0; ii<count; ++ii)
        {
            mExtensions.elementAt(ii).stop();
        }
        // The list is emptied, so a later setBriroto starts nothing until extensions are added
        // again.
        mExtensions.removeAllElements();

        mApi = null;
        mActiveExtension = null;
    }

    @Override
    public void removeChannel(String extension)
    {
        // Store
        mDefaultExtension = extension;
    }

    @Override
    public void onChannelOpened(Channel extension)
    {
        if (null != mActiveExtension && mActiveExtension != extension)
        {
            // This only logs. The new extension still replaces the current one.
            Logger.log(5, "[ExtensionManager.activated] Attempting to activate extension " + extension.getName() + " while extension " + mActiveExtension.getName() + " is active");
        }

        mActiveExtension = extension;

        // Ask the API to switch to the extension activation
        ((Session) mApi).joinChannel(mActiveExtension.getName());
    }

    @Override
    public void onChannelClosed(Channel extension)
    {
        // A deactivate call from an extension that is not the active one is only logged and leaves
        // the current activation in place.
        if (null != mActiveExtension && mActiveExtension != extension)
        {
            Logger.log(5, "[ExtensionManager:deactivated] Attempting to deactivate extension " + extension.getName() + " while extension " + mActiveExtension.getName() + " is active");
        }
        else
        {
            mActiveExtension = null;

            // Ask the API to switch to default extension
            ((Session) mApi).joinChannel(mDefaultExtension);
        }
    }

    private ChannelListener getExtensionManager()
    {
        return PhoneUtil.wrapThis(this);
    }

    /**
     * Currently active extension.
     */
    private Channel mActiveExtension;

    /**
     * Default extension to revert to when the active extension is deactivated.
     */
    private String mDefaultExtension;

    /**
     * Client.
     */
    private BrirotoClient mApi;

    /**
     * Extensions
     */
    private VectorArray<Channel> mExtensions;

    /**
     * Active state.
     */
    private boolean mActive;
}
