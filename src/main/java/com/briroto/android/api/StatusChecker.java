package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Asks the server for its status and reports the answer to a callback.
 */
public interface StatusChecker extends GCommon
{
    boolean requestStatus(StatusCallback callback);
}
