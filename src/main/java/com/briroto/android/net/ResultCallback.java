package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GCommon;

/**
 * Callback handler for dealing with asynchronous object returns.
 */
public interface ResultCallback extends GCommon
{
    /**
     * Handles the returning of the result.
     *
     * @param   client      Client object.
     */
    void dispatch(BrirotoClient client);
}
