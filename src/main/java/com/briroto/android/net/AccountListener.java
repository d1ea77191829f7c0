/*
 * Adds switches for auto-refresh, auto-start, auto-stop and auto-update, a Session binding and
 * stop to the ActiveStatus contract.
 */
package com.briroto.android.net;

import com.briroto.android.api.ActiveStatus;

interface AccountListener extends ActiveStatus
{
    void setAutoRefresh(boolean debug);
    void setAutoStart(boolean debug);
    void setAutoStop(boolean debug);
    void setAutoUpdate(boolean enabled);
    void setSession(Session session);
    void stop();
}
