/*
 * A queue that carries ticket, event, share and contact changes plus AuthTask messages. It reports
 * pending and failed counts, dirty, online and syncing state, and account, store and session
 * identity. Batch size, retry count, timeout in seconds and an enable switch tune it, and
 * loadSession restores it from a Session plus a ValueMap.
 */
package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Stats;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.ValueMap;

public interface ServerRequestQueue extends GCommon
{
    /**
     * Events are added and removed per PrivateTicket, so both calls need the owning ticket
     * alongside the PrivateInvite.
     */
    void addEvent(PrivateTicket ticket, PrivateInvite event);
    void addTicketEntry(long id, LocationFix point);
    boolean isDirty();
    ValueMap createTicket(long startTime, long duration, String destination, ValueMap values);
    void flush();
    int getFailedCount();
    String getAccountId();
    String getAccountName();
    String getStoreName();
    int getPendingCount();
    String getSessionId();
    boolean isOnline();
    boolean isSyncing();

    void loadSession(Session session, ValueMap values);

    void reset();
    void runTask(AuthTask message, boolean bRunBatch);
    void setBatchSize(int count);
    void setEnabled(boolean enabled);
    void setRetryCount(int retryCount);
    void setTimeout(int timeOutSeconds);
    void removeContact(Invite member);
    void removeEvent(PrivateTicket ticket, PrivateInvite event);
    void removeShare(com.briroto.android.api.Ticket ticket);
    void removeTicket(PrivateTicket ticket);
    void setActive(boolean active);
    void stop();
    void updateShare(com.briroto.android.api.Ticket ticket, long startTime, long expireTime, Stats stats, boolean bStart);
    void updateShareFlags(com.briroto.android.api.Ticket ticket, boolean location, boolean called);
    void updateShareName(com.briroto.android.api.Ticket ticket, String nickname, GPlace place);
    void updateTicket(PrivateTicket ticket, long duration, String message, ValueMap values);
}
