/*
 * Sends requests by method name and body, reports to a RequestListener and counts pending
 * requests.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

public interface RequestSender extends GCommon
{
    public boolean sendRequest(String method, String body, RequestListener listener);

    public int getPendingCount();
}
