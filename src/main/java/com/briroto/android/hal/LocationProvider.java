/*
 * Location source that reports to a BrirotoClient listener and can be switched active or stopped.
 */
package com.briroto.android.hal;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GCommon;

public interface LocationProvider extends GCommon
{
    public void setListener(BrirotoClient listener);

    public void setActive(boolean active);

    public void stop();
}
