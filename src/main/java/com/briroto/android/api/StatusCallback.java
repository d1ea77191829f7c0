package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Receives the answer to a status request.
 */
public interface StatusCallback extends GCommon
{
    /**
     * Called when the status request has finished.
     *
     * @param result true if the server answered that it is ok
     */
    void onResult(boolean result);
}
