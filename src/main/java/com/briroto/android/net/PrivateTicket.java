/*
 * The mutable side of an api Ticket, which also receives EntityCallback results. It gathers expiry
 * and time range, public, paused and complete state, int bit flags, event ValueMaps keyed by Long
 * ids, location points, members, notes and labels. It is bound to a Session and to a Stoppable
 * owner, and copyFrom and merge combine two tickets.
 */
package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.Invite;
import com.briroto.android.api.NamedItem;
import com.briroto.android.api.Stats;
import com.briroto.android.core.ValueMap;

import java.util.Enumeration;

public interface PrivateTicket extends EntityCallback, com.briroto.android.api.Ticket
{
    /**
     * Takes an explicit timestamp, so expiry is tested against whatever time the caller passes.
     */
    boolean isExpiredAt(long when);
    void setActive(boolean active);
    void setExpiry(long expiry);
    void extendExpiry(long duration);
    void setPublic(boolean isPublic);
    void setPaused(boolean paused);

    /**
     * Uses a boxed Long key that matches the Enumeration<Long> from getEventIds, so ids from that
     * enumeration can be passed straight back.
     */
    ValueMap getEvent(Long eventId);
    Enumeration<Long> getEventIds();
    Session getSession();

    boolean isComplete();
    boolean isPrivate();
    void markComplete();
    void clearEvents();
    void addListener(NamedItem listener);
    void setOwner(Session session, Stoppable owner);
    void copyFrom(PrivateTicket ticket, Session session, boolean move, boolean copyEvents);
    void setRange(long startTime, long expireTime);
    void setMember(Invite member, boolean bPrimary);
    /**
     * hasFlag tests a single int flag, while getFlags returns the whole set.
     */
    boolean hasFlag(int flag);
    int getFlags();

    long getCreatedAt();
    long getUpdatedAt();
    String getToken();
    String getUrl();
    void updateNote(long startTime, String note, ValueMap properties);
    void setActiveFlag(long index, boolean active);

    /**
     * Takes a start timestamp plus a length in milliseconds, whereas setRange takes a start time
     * and an expiry time.
     */
    void updateWindow(long startTimestamp, long durationMilli, Stats presence);
    void setStatus(Stats presence);
    void setTitle(String title);
    void setUrl(String url);
    void setToken(String token);
    void setPlace(GPlace place);
    void setKeyAt(String key, long index);
    void setLabel(long index, String label);

    long getExpiry();
    void addPoint(com.briroto.android.core.Place point);
    com.briroto.android.core.Place getPoints();
    Stoppable getOwner();
    void merge(PrivateTicket other);

    void addMember(Invite member);
    long getCodeStartTime();
    void setStartTime(long startTime);
    String getName();
    String getSource();

    void setDuration(int duration);
    void setMessage(String message);
    void setName(String name);


    void updateEta(long eta);
    boolean reset();
    boolean cancelPending();
    boolean queueReport();
}
