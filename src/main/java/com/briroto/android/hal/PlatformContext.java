/*
 * Holds the Android Context and manages BrirotoClient listeners and an ErrorCodes handler;
 * setContext lets the held Context be replaced after construction.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GCommon;

/**
 * <code>PlatformContext</code> provides platform specific services.
 */
public interface PlatformContext extends GCommon
{
    public void addListener(BrirotoClient l);

    public void addErrorHandler(ErrorCodes h);

    public void removeListener(BrirotoClient l);

    public ErrorCodes getErrorCodes();

    public Context getContext();

    public void setContext(Context context);
}
