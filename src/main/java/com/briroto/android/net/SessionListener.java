/*
 * The minimal contract for objects that are bound to a Session and later stopped.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;

interface SessionListener extends GCommon
{
    void setSession(Session session);
    void stop();
}
