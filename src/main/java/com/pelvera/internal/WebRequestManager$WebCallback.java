package com.pelvera.internal;

import java.util.List;
import java.util.Map;

/**
 * Result of a WebRequestManager request, called on the service thread; exactly one method is
 * called per request.
 */
interface WebRequestManager$WebCallback {
    /**
     * The server answered with a 2xx status.
     */
    void onSuccess(String body, Map<String, List<String>> headers);

    void onException(Exception e);
}
