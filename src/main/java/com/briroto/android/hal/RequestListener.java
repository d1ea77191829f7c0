/*
 * Callback for a RequestSender request: onResult carries the success flag, status code, message
 * and a result object, while onTimeout signals that no result arrived.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>RequestListener</code> receives the result of a request sent by a {@link RequestSender}.
 */
public interface RequestListener extends GCommon
{
    /**
     * @param success
     * @param statusCode
     * @param message
     * @param obj
     */
    public void onResult(boolean success, int statusCode, String message, GCommon obj);

    public void onTimeout();
}
