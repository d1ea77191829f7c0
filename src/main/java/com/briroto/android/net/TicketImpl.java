package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Invite;
import com.briroto.android.api.NamedItem;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.Stats;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.Place;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;
import java.util.Hashtable;

import static com.briroto.android.hal.PhoneUtil.isEmpty;
import static com.briroto.android.hal.PhoneUtil.safeEquals;
import static com.briroto.android.hal.PhoneUtil.staticString;
import static com.briroto.android.hal.PhoneUtil.wrapThis;

class TicketImpl implements PrivateTicket
{
    /**
     * Copy ourself.
     */
    @Override
    public Object clone()
    {
        return getCopy();
    }

    /**
     * Creates an instance of Ticket.
     */
    public TicketImpl(boolean is_local)
    {
        //  Initialize ourself.
        m_is_local          = is_local;
        m_active            = true;                     // Active by default.
        m_code_start        = 0L;
        m_stalled           = true;
        m_state             = 1;
        m_invites            = new VectorArray<Invite>();
        m_start_time        = 0L;
        m_expire_time       = 0L;
        m_last_event_time   = 0L;
        m_duration          = 0;
        m_history           = new LocationHistory();
        m_eta               = 0L;
        m_eta_start         = 0L;
        m_updated_at        = 0L;
        m_etas              = new Hashtable<Long, ValueMap>();
        m_view_timeout      = 2 * 60 * 1000;
        m_last_view_expiry  = 0;
        m_completed         = false;

        if (!m_is_local)
        {
            m_updater = new RouteUpdater();
        }
        m_listeners = new EventSink(staticString("Ticket"));
    }

    /**
     * Fetches the unique identifier for this Ticket.
     *
     * @return  Unique identifier string for this Ticket.
     */
    @Override
    public String getId()
    {
        return m_id;
    }

    /**
     * Returns the local flag passed in when the Ticket was created.
     *
     * @return  True if the Ticket was created as local.
     */
    @Override
    public boolean isOutgoing()
    {
        return m_is_local;
    }

    /**
     * Returns whether the Ticket is active.
     *
     * @return  True the Ticket is active.
     */
    @Override
    public boolean isVisible()
    {
        return m_active;
    }

    /**
     * Returns whether the Ticket is inactive.
     *
     * @return  True if the Ticket is inactive.
     */
    @Override
    public boolean isArchived()
    {
        return !m_active;
    }

    /**
     * Returns the code associated with this Ticket, if any.
     *
     * @return  The Ticket's code.
     */
    @Override
    public String getShortId()
    {
        return m_code;
    }

    /**
     * Returns the current state for this ticket.
     *
     * @return  A bit field that represents the current state.
     */
    @Override
    public int getState()
    {
        // This is only a diagnostic. It warns when state 16 is still reported more than 1000 ms
        // after the expire time, and the state is returned unchanged.
        boolean active = (16 == m_state);

        //  Warn if we still report state 16 more than a second past the expire time.
        if ((Logger.getLevel() <= 4) && active && (Clock.getTime() - m_expire_time > 1000)) {
            Logger.log(4, "[Ticket.getState] Invalid state");
        }

        return m_state;
    }

    /**
     * Fetches the ticket group associated with this Ticket, or null if there is none.
     *
     * @return  The {@link NamedItem} instance for the ticket group, or null.
     */
    @Override
    public NamedItem getItem()
    {
        return m_ticket_group;
    }

    /**
     * Returns a boolean indicating whether or not the ticket is active (state 2 or 16, and the active flag set).
     *
     * @return  True if the ticket is active.
     */
    @Override
    public boolean isActive()
    {
        return ((0 != (m_state & (2 | 16))) && m_active);
    }

    /**
     * Returns the array of {@linkplain Invite} objects associated with a ticket.
     *
     * @return  An array of {@linkplain Invite} objects associated with the ticket.
     */
    @Override
    public GArray<Invite> getInvites()
    {
        return m_invites;
    }

    /**
     * Returns the duration, in milliseconds, of the ticket.
     *
     * @return  The duration, in milliseconds, of the ticket.
     */
    @Override
    public int getDuration()
    {
        int duration = m_duration;

        //  If we already have a start and an end time, use them.
        if ((0 != m_start_time) && (0 != m_expire_time)) {
            duration = (int)(m_expire_time - m_start_time);
        }

        return duration;
    }

    /**
     * Returns the time when the ticket began.
     *
     * @return  The time, in milliseconds, when the ticket began.
     */
    @Override
    public long getStartTime()
    {
        return m_start_time;
    }

    /**
     * Returns the time when the ticket ends or expired.
     *
     * @return  The time, in milliseconds, when the ticket ends or expired.
     */
    @Override
    public long getExpireTime()
    {
        return m_expire_time;
    }

    /**
     * Returns the message associated with the ticket.
     *
     * @return  The message associated with the ticket.
     */
    @Override
    public String getMessage()
    {
        return m_message;
    }

    /**
     * Gets the destination for this ticket.
     *
     * @return  A {@linkplain GPlace} object representing the destination associated with the ticket.
     */
    @Override
    public GPlace getDestination()
    {
        return m_destination;
    }

    /**
     * Fetches the location history held by this ticket.
     *
     * @return  The location history of the ticket.
     */
    @Override
    public Stats getOwnerStats()
    {
        return m_history;
    }

    /**
     * Updates the Ticket's ETA, stamped with the current time.
     *
     * @param eta   Estimated time of arrival (relative time, in milliseconds).
     */
    @Override
    public void updateEta(long eta)
    {
        // A detached ticket stamps the ETA with platform time. updateWindow still ignores local,
        // inactive and state-64 tickets.
        long now = m_session != null ? m_session.getTime() : Clock.getTime();
        updateWindow(now, eta, null);
    }

    /**
     * Returns the time (in milliseconds) remaining before the destination is reached.
     *
     * @return  The time (in milliseconds) remaining before the destination is reached.
     */
    @Override
    public long getLastUpdateTime()
    {
        long eta = m_eta;

        // Without a session, or with no ETA, the raw value is returned with no adjustment for
        // elapsed time.
        if ((null != m_session) && (0 != eta)) {
            //  Subtract the time passed since the ETA was set.
            long adjustment = m_session.getTime() - m_eta_start;
            eta -= adjustment;
        }

        return eta;
    }

    /**
     * Fetches the most recent route information of the ticket.
     *
     * @return  The route, or null if there is none.
     */
    @Override
    public Stats getStats()
    {
        return m_route;
    }

    /**
     * Returns the ETA value, not a creation time.
     */
    @Override
    public long getCreatedAt()
    {
        return m_eta;
    }

    /**
     * Returns the time the ETA was set.
     */
    @Override
    public long getUpdatedAt()
    {
        return m_eta_start;
    }

    /**
     * Fetches an {@linkplain Invite} in the Ticket by its associated code, if present.
     *
     * @param  code  The string associated with the {@linkplain Invite} to fetch.
     * @return  An {@linkplain Invite} instance represented by the {@code code} parameter, or null if it was not found.
     */
    @Override
    public Invite findInvite(String code)
    {
        Invite found = null;

        if (!isEmpty(code)) {
            int size = m_invites.size();
            for (int i = 0; i < size; ++i) {
                Invite invite = m_invites.elementAt(i);
                String invite_code = invite.getToken();
                // The first invite whose code matches wins. Empty codes never match.
                if (!isEmpty(invite_code) && code.equals(invite_code)) {
                    found = invite;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Fetches an {@linkplain Invite} in the Ticket by its associated address, if present.
     *
     * @param  address  The string associated with the {@linkplain Invite} to fetch.
     * @return  An {@linkplain Invite} instance represented by the {@code address} parameter, or null if it was not found.
     */
    @Override
    public Invite findInviteByAddress(String address)
    {
        Invite found = null;

        if (!isEmpty(address)) {
            int size = m_invites.size();
            for (int i = 0; i < size; ++i) {
                Invite invite = m_invites.elementAt(i);
                String invite_address = invite.getAddress();
                if (!isEmpty(invite_address) && address.equals(invite_address)) {
                    found = invite;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Fetches the first {@linkplain Invite} in the ticket with the given type, if present.
     *
     * @param type  The invite type to fetch.
     * @return  An {@linkplain Invite} instance of the given type, or null if it was not found.
     */
    @Override
    public Invite getInviteAt(int type)
    {
        int size = m_invites.size();
        for (int i = 0; i < size; i++) {
            Invite invite = m_invites.elementAt(i);
            if (invite.getType() == type) {
                return invite;
            }
        }
        return null;
    }

    /**
     * Adds an invite to the Ticket.
     *
     * @param   invite  The {@linkplain Invite} to add.
     * @return  True if the invite was successfully added.
     */
    @Override
    public boolean addInvite(Invite invite)
    {
        boolean success = false;

        //  Can't do anything for a completed ticket.
        if (!m_is_local && m_active && (64 != m_state) && (null != invite)) {
            //  If it's not currently present, add it.
            if (!m_invites.contains(invite)) {
                //  Types 4, 5 and 9 may only appear once, type 6 is always accepted,
                //  all others need a non-empty address that isn't present yet.
                int id = invite.getType();
                switch (id) {
                    case 4:
                    case 5:
                    case 9:
                        if (null != getInviteAt(id)) {
                            return false;
                        }
                        break;

                    case 6:
                        break;

                    default:
                        String address = invite.getAddress();
                        if (isEmpty(address) || (null != findInviteByAddress(address))) {
                            return false;
                        }
                        break;
                }

                //  Add it as a member.
                addMember(invite);

                //  If we're not yet attached to a session, we can be done now.
                if (null == m_session) {
                    success = true;
                } else {
                    //  Give the invite the session's user.
                    ((PrivateInvite) invite).setBrandIfUnset(m_session.getMembers().getSelf().getId());

                    //  Only send the add if the ticket has an id.
                    if (!isEmpty(m_id)) {
                        m_session.getServerPost().addEvent(wrapThis(this), (PrivateInvite) invite);
                    }

                    //  Handled.
                    success = true;
                }
            }
        }

        //  Indicate success or failure.
        return success;
    }

    /**
     * Removes the specified {@linkplain Invite} from the Ticket.
     *
     * @param   invite  The {@linkplain Invite} to remove.
     * @return  True if the invite was removed.
     */
    @Override
    public boolean removeInvite(Invite invite)
    {
        boolean success = false;

        //  Can't do anything for a completed ticket.
        if (!m_is_local && m_active && (64 != m_state) && (null != invite)) {
            //  If it's currently present, remove it.
            if (m_invites.contains(invite)) {
                int state = invite.getState();
                // Invites in state 5 or 6 are never removed, and the method returns false for
                // them.
                if ((5 != state) && (6 != state)) {
                    //  Invites in state 7 or 9 are removed right away.
                    if ((7 == state) || (9 == state)) {
                        setMember(invite, true);
                        success = true;
                    } else {
                        //  Without a session or an id, we just update the list of members.
                        if ((null == m_session) || isEmpty(m_id)) {
                            setMember(invite, false);
                            success = true;
                        } else {
                            //  Use the session to send the remove message.
                            if (!isEmpty(invite.getToken())) {
                                m_session.getServerPost().removeEvent(wrapThis(this), (PrivateInvite) invite);
                                success = true;
                            }
                        }
                    }
                }
            }
        }

        //  Indicate success or failure.
        return success;
    }

    /**
     * Returns whether the current time is still before the end of the view window
     * that follows the most recent invite view.
     *
     * @return True if the view window hasn't passed yet.
     */
    @Override
    public boolean hasChanges()
    {
        long now = (null != m_clock) ? m_clock.getTime() : 0;
        return (now < m_last_view_expiry);
    }

    /**
     * Sets the expire time of a ticket that isn't attached or identified yet.
     *
     * @param expire_at     New expiry time for the ticket.
     */
    @Override
    public void setExpireTime(long expire_at)
    {
        //  Can only do this if we're not yet attached, and have neither an id nor a code.
        if ((null == m_session) && isEmpty(m_id) && isEmpty(m_code)) {
            m_expire_time = expire_at;
        }
    }

    /**
     * Updates any of the fields of the Ticket.
     *
     * @param   duration    The duration, in milliseconds, to set the Ticket for, or -1 to leave it.  A value of 0 will immediately expire the Ticket.
     * @param   message     The message to send.
     * @param   destination The destination to send.
     * @return  True if the Ticket was modified.
     */
    @Override
    public boolean addPlace(int duration, String message, GPlace destination)
    {
        boolean success = false;

        //  Can't do anything for a completed ticket.
        if (!m_is_local && (64 != m_state)) {
            //  If we're no longer active, we can only accept a request to
            //  ensure our current state is inactive.
            if (!m_active) {
                // An inactive ticket accepts only duration 0, and its message and destination are
                // dropped so that only the expiry goes through.
                if (0 != duration) {
                    return false;
                }

                message     = null;
                destination = null;
            }

            //  Track the update bitmask for the event.
            int update_mask = 0;

            //  If a duration was passed in, validate and store it.
            if (-1 != duration) {
                // -1 means "leave the duration". Any other negative value rejects the whole call
                // before anything is stored.
                if (0 > duration) {
                    return false;
                }

                update_mask     |= 16;
                m_duration       = duration;
            }

            //  If some message content was passed in, store it.
            if (!isEmpty(message)) {
                update_mask |= 32;
                m_message = message;
            }

            //  If a destination was passed in, update it.
            if (null != destination) {
                update_mask |= 64;
                setPlace(destination);
            }

            //  If we're not a part of the session yet, we're done.
            if (null == m_session) {
                success = true;
            } else {
                //  Make a local copy for use in our events.
                PrivateTicket ticket = wrapThis(this);

                //  If we're changing duration, update some state.
                if (-1 != duration) {
                    //  If we've truncated to zero, report it.
                    if (0 == duration) {
                        sendTruncatedState(ticket);
                    }

                    //  No forcing past the maximum duration.
                    m_duration = Math.min(m_duration, m_session.getSettings().getLevel());

                    //  Set the last event time to the new end of the ticket.
                    setActiveFlag(m_session.getClock().getTime() + m_duration, false);
                }

                //  If the destination was set and the session mode is 2,
                //  clear the ETA and the route.
                if ((null != destination) && (2 == m_session.getMode())) {
                    update_mask |= 256 | 512;
                    setRange(0, 0);
                    setStatus(null);
                }

                //  If we have an id, queue the update.
                if (!isEmpty(m_id)) {
                    //  Update the store for duration changes.
                    if (0 == duration) {
                        m_session.getTicketStore().expireTicket(ticket);
                    } else if (-1 != duration) {
                        m_session.getTicketStore().updateTicket(ticket);
                    }

                    //  Queue the update.
                    m_session.getServerPost().updateShareName(ticket, message, destination);
                }

                //  If any field changed, event it.
                if (0 != update_mask) {
                    onEvent(m_session, 4, update_mask, ticket);
                    m_session.onEvent(m_session, 1, 524288, ticket);
                }

                //  Handled.
                success = true;
            }
        }

        //  Indicate success or failure.
        return success;
    }

    /**
     * Clears any of the specified fields on the Ticket.
     *
     * @param message       Whether or not to clear the message.
     * @param destination   Whether or not to clear the destination.
     * @return  True if the Ticket was modified.
     */
    @Override
    public boolean setFlags(boolean message, boolean destination)
    {
        boolean success = false;

        //  Can't do anything for an inactive or completed ticket.
        if (!m_is_local && m_active && (64 != m_state)) {
            int flags     = 0;

            //  If a field was selected, clear it.
            if (message)  {
                flags     |= 32;
                m_message  = null;
            }
            if (destination)  {
                // The flags mirror updateFields: 32 for the message and 64 for the destination.
                flags|= 64;
                setPlace(null);
            }

            //  Assume success.
            success = true;

            //  See if we're a part of the session.
            if (null != m_session) {
                //  Make a local copy to use in our events.
                com.briroto.android.api.Ticket ticket = wrapThis(this);

                //  If we have an id, queue the update.
                if (!isEmpty(m_id)) {
                    // The clear is sent even when both arguments are false, so flags stay 0 and no
                    // event fires.
                    m_session.getServerPost().updateShareFlags(ticket, message, destination);
                }

                //  If any field changed, event it.
                if (0 != flags) {
                    onEvent(m_session, 4, flags, ticket);
                    m_session.onEvent(m_session, 1, 524288, ticket);
                }
            }
        }

        //  Indicate success or failure.
        return success;
    }

    /**
     * Immediately expires the Ticket, same as updateFields(0, null, null).
     *
     * @return  True if the Ticket was expired.
     */
    @Override
    public boolean reset()
    {
        // Goes through every updateFields rule. It fails on local tickets, in state 64, and on
        // inactive tickets only if the duration is not 0 (it is 0 here).
        return addPlace(0, (String) null, (GPlace) null);
    }

    /**
     * Adds the specified name/value pair to the data stream associated with this ticket.
     *
     * @param timestamp     The time of the data, in milliseconds.
     * @param name          The name associated with this particular piece of data.
     * @param value         The value associated with this piece of data.
     * @return              True if the operation succeeded.
     */
    @Override
    public boolean addData(long timestamp, String name, ValueMap value)
    {
        boolean success = false;

        //  Can't do anything for an inactive or completed ticket.
        if (    !m_is_local
            &&  m_active
            &&  (64 != m_state)
            &&  (timestamp > 0)
            &&  !isEmpty(name)
            &&  (null != value)) {
            //  A value of type 64 removes the named entry.
            if (64 == value.getType()) {
                setLabel(timestamp, name);
            } else {
                //  Any other value is stored.
                updateNote(timestamp, name, value);
            }

            //  If we have an id, queue the update.
            if ((null != m_session) && !isEmpty(m_id)) {
                // Deletes are forwarded to the protocol as well, carrying the type-64 value.
                m_session.getServerPost().updateTicket(wrapThis(this), timestamp, name, value);
            }

            //  Handled.
            success = true;
        }

        //  Indicate success or failure.
        return success;
    }

    /**
     * Returns the named object of data for a given timestamp, or null
     * if the data isn't available.
     *
     * @param timestamp     The timestamp to locate the data.
     * @param name          The name of the data.
     * @return              The object stored at this location.
     */
    @Override
    public ValueMap getData(long timestamp, String name)
    {
        //  See if anything is available at this timestamp.
        ValueMap data = null;
        ValueMap stamps = m_etas.get(new Long(timestamp));
        if (null != stamps) {
            data = stamps.getMapByKey(name);
        }

        //  This may be null.
        return data;
    }

    /**
     * Cancels a ticket that is inactive but still in state 2 or 16.
     *
     * @return  True if the operation succeeded.
     */
    @Override
    public boolean cancelPending()
    {
        //  Handled?
        boolean success = false;

        // Only an inactive, attached, identified non-local ticket still in state 2 or 16 can be
        // cancelled. The cancel goes through the store.
        if (!m_is_local && !m_active && (null != m_session) && !isEmpty(m_id) && (0 != (m_state & (2 | 16)))) {
            //  Queue the cancel.
            m_session.getTicketStore().expireTicket(wrapThis(this));

            //  Handled.
            success = true;
        }

        //  Indicate success or failure.
        return success;
    }

    /**
     * Queues a report for this ticket.
     *
     * @return  True if the operation succeeded.
     */
    @Override
    public boolean queueReport()
    {
        //  Can't do anything without a session and an id, or in state 32.
        if (m_is_local || (null == m_session) || isEmpty(m_id) || (32 == m_state)) {
            return false;
        }

        //  Queue the report for processing.
        m_session.getServerPost().removeShare(wrapThis(this));

        //  Handled.
        return true;
    }

    /**
     * Creates a duplicate copy of the ticket with its duration, message, destination and invites.
     *
     * @return      A duplicated Ticket.
     */
    @Override
    public com.briroto.android.api.Ticket getCopy()
    {
        //  Allocate the new ticket.
        TicketImpl dup = new TicketImpl(false);

        //  Copy over the useful settings.
        dup.m_duration = m_duration;
        dup.m_message  = m_message;
        if (null != m_destination) {
            // The destination is cloned so the copy does not share it with this ticket.
            dup.m_destination = m_destination.clone();
        }

        //  Copy all invites.
        int i;
        int count = m_invites.size();
        for (i = 0; i < count; ++i) {
            Invite invite = m_invites.elementAt(i).getCopy();

            //  Add the invite to the ticket.
            dup.addInvite(invite);
        }

        //  Handled.
        return dup;
    }

    /**
     * Sets whether a ticket is active.
     *
     * @param active    Whether the ticket is active.
     */
    @Override
    public void setPublic(boolean active)
    {
        boolean changed = (m_active != active);
        m_active = active;

        //  Keep the updater's state current.
        if (!m_is_local && changed) {
            m_updater.onEvent(m_state);
        }
    }

    /**
     * Sets the ticket id.
     *
     * @param id    New ticket id.
     */
    @Override
    public void setTitle(String id)
    {
        m_id = id;
    }

    /**
     * Sets the code of the ticket, which is also used as its id.
     *
     * @param code      The code in string form.
     * @param at        The time associated with the code.
     */
    @Override
    public void setKeyAt(String code, long at)
    {
        m_code          = code;
        m_code_start    = at;
        m_id            = code;
    }

    /**
     * Returns the time associated with the code of this ticket.
     *
     * @return      The time, in milliseconds.
     */
    @Override
    public long getCodeStartTime()
    {
        return m_code_start;
    }

    /**
     * Sets the ticket url.
     *
     * @param url   New ticket url.
     */
    @Override
    public void setUrl(String url)
    {
        m_tag = url;
    }

    /**
     * Returns the value stored by setUrl.
     *
     * @return      The stored url, if any.
     */
    @Override
    public String getToken()
    {
        return m_tag;
    }

    /**
     * Sets the stalled flag of the ticket (persisted as "stal").
     *
     * @param stalled  The new flag.
     */
    @Override
    public void setPaused(boolean stalled)
    {
        m_stalled = stalled;
    }

    /**
     * Returns the stalled flag of the ticket.
     *
     * @return the stalled flag.
     */
    @Override
    public boolean isPrivate()
    {
        return m_stalled;
    }

    /**
     * Sets the ticket name.
     *
     * @param name  New ticket name.
     */
    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * Returns the name of the ticket.
     *
     * @return  Name for ticket.
     */
    @Override
    public String getName()
    {
        return m_name;
    }

    /**
     * Sets the ticket source.
     *
     * @param token New ticket source string.
     */
    @Override
    public void setToken(String token)
    {
        m_source = token;
    }

    /**
     * Returns the source of the ticket.
     *
     * @return      String representing the source.
     */
    @Override
    public String getSource()
    {
        return m_source;
    }

    /**
     * Returns the url of the shared ticket, built from the ticket and its source.
     *
     * @return      URL of the shared ticket.
     */
    @Override
    public String getUrl()
    {
        return CommandParser.buildUrl(wrapThis(this), m_source);
    }

    /**
     * Sets time of the last update to the ticket.
     *
     * @param updated_at    Time of last update, in milliseconds.
     */
    @Override
    public void setExpiry(long updated_at)
    {
        m_updated_at = updated_at;
    }

    /**
     * Returns the last update time for the ticket.
     *
     * @return      The time of the last update, or 0 if none was set.
     */
    @Override
    public long getExpiry()
    {
        return m_updated_at;
    }

    /**
     * Returns the stored duration of the ticket.
     *
     * @return  The stored duration, in milliseconds.
     */
    @Override
    public int getFlags()
    {
        return m_duration;
    }

    /**
     * Sets the start time of the ticket.
     *
     * @param start_time    Time, in milliseconds, when the ticket starts.
     */
    @Override
    public void setStartTime(long start_time)
    {
        m_start_time = start_time;

        //  Update our duration.
        if (0 != m_expire_time) {
            // The duration is derived only when an expire time exists. With start=1000 and
            // expire=31000 it becomes 30000.
            m_duration = (int) (m_expire_time - m_start_time);
        }
    }

    /**
     * Sets how long the ticket is supposed to last.
     *
     * @param duration      Duration in milliseconds, or -1 to leave it.
     */
    @Override
    public void setDuration(int duration)
    {
        //  Ensure we don't set a negative duration.
        if (-1 != duration) {
            // Negative values other than -1 are clamped to 0 rather than rejected.
            m_duration = (0 > duration) ? 0 : duration;
        }
    }

    /**
     * Sets the message of the ticket.
     *
     * @param message   New message for ticket.
     */
    @Override
    public void setMessage(String message)
    {
        m_message = message;
    }

    /**
     * Sets the ticket destination.
     *
     * @param destination   Destination to set.
     */
    @Override
    public void setPlace(GPlace destination)
    {
        // This is a reference comparison, so an equal but distinct place still counts as a change.
        boolean changed = (destination != m_destination);
        m_destination = destination;

        //  Let the updater know the destination changed.
        if (changed && !m_is_local) {
            m_updater.onTrackingUpdate();
        }
    }

    /**
     * Sets the ETA data associated with this ticket.
     *
     * @param timestamp     The time the ETA was set, in milliseconds.
     * @param eta           Expected time remaining.
     */
    @Override
    public void setRange(long timestamp, long eta)
    {
        m_eta = eta;
        m_eta_start = timestamp;
    }

    /**
     * Sets the time the ETA was set.
     *
     * @param at    The time, in milliseconds.
     */
    @Override
    public void extendExpiry(long at)
    {
        m_eta_start = at;
    }

    /**
     * Sets the route information.
     *
     * @param route     New route details.
     */
    @Override
    public void setStatus(Stats route)
    {
        m_route = route;
    }

    /**
     * Stores a name/value pair in the data stream for the ticket.
     *
     * @param timestamp The time of the data, in milliseconds.
     * @param name      The name associated with this particular piece of data.
     * @param value     The value associated with this piece of data.
     */
    @Override
    public void updateNote(long timestamp, String name, ValueMap value)
    {
        //  Find or create the map for this timestamp.
        Long by_time = new Long(timestamp);
        ValueMap stamps = m_etas.get(by_time);
        if (null == stamps) {
            stamps = new JsonValue(2);
            m_etas.put(by_time, stamps);
        }

        //  Write the value into the table.
        stamps.putMap(name, value);
    }

    /**
     * Removes the named entry from the data stored for a timestamp.
     *
     * @param timestamp The time of the data, in milliseconds.
     * @param label     The name of the entry to remove.
     */
    @Override
    public void setLabel(long timestamp, String label)
    {
        //  See if anything is available at this timestamp.
        ValueMap stamps = m_etas.get(new Long(timestamp));
        if (null != stamps) {
            stamps.remove(label);
        }
    }

    /**
     * Returns the timestamps of the data stored in the ticket.
     *
     * @return The keys used to store data for this ticket.
     */
    @Override
    public Enumeration<Long> getEventIds()
    {
        return m_etas.keys();
    }

    /**
     * Returns the data stored for the given timestamp.
     *
     * @param stamp     Key to lookup.
     * @return          The data stored at this timestamp, or null.
     */
    @Override
    public ValueMap getEvent(Long stamp)
    {
        return m_etas.get(stamp);
    }

    /**
     * Updates the ETA and route associated with this ticket.
     *
     * @param timestamp     The time the ETA was set, in milliseconds.
     * @param eta           Expected time remaining; 0 clears the ETA and the route.
     * @param route         New route details.
     */
    @Override
    public void updateWindow(long timestamp, long eta, Stats route)
    {
        //  Can't do anything for an inactive or completed ticket.
        if (!m_is_local && m_active && (64 != m_state)) {
            // Fields update even without a session. The protocol and events need both a session
            // and an id.
            boolean valid     = (null != m_session);
            boolean cleared   = (0 == eta);
            int update_mask   = 0;

            //  Allow the values to be cleared.
            if (cleared) {
                //  Clear the ETA and the route.
                m_eta       = 0;
                m_eta_start = 0;
                m_route     = null;
                update_mask |= 256 | 512;
            } else {
                //  Update the range data.
                m_eta       = eta;
                m_eta_start = timestamp;
                // A null route keeps the previous route and signals only 256.
                if (null != route) {
                    m_route     = route;
                    update_mask |= 256 | 512;
                } else {
                    update_mask |= 256;
                }
            }

            //  If we have a session and an id, send the update now.
            if (valid && !isEmpty(m_id)) {
                //  Make a local copy to use in our events.
                com.briroto.android.api.Ticket ticket = wrapThis(this);

                //  Queue the update.
                m_session.getServerPost().updateShare(ticket, m_eta_start, m_eta, route, cleared);

                //  Go ahead and notify about the update.
                onEvent(m_session, 4, update_mask, ticket);
                m_session.onEvent(m_session, 1, 524288, ticket);
            }
        }
    }

    /**
     * Takes the values from the given ticket and inserts them into the ticket.
     *
     * @param copy          The ticket to copy.
     * @param session       The session.
     * @param copy_invites  Whether to copy the invites.
     * @param copy_fields   Whether to copy the fields.
     */
    @Override
    public void copyFrom(PrivateTicket copy, Session session, boolean copy_invites, boolean copy_fields)
    {
        int event_mask = 0;

        //  Take the details.
        boolean active = copy.isVisible();
        // A change in the active flag is reported with 16777216, the same bit used for a group
        // change.
        if (active != m_active) {
            setPublic(active);
            event_mask |= 16777216;
        }
        long expires = copy.getExpireTime();
        if (expires != m_expire_time) {
            // Passing true makes the other ticket's expire time the new expiry and re-runs the
            // state check.
            setActiveFlag(expires, true);
            event_mask |= 16;
        }
        if (copy_invites) {
            // With copy_invites the current invites are dropped and the other ticket's are added
            // as they are, without the addInvite rules.
            clearEvents();

            GArray<Invite> invites = copy.getInvites();
            for (int i = 0, count = invites.length(); i < count; ++i) {
                addMember(invites.at(i));
            }

            event_mask |= 16384;
        }
        if (copy_fields) {
            String message = copy.getMessage();
            if (!safeEquals(m_message, message)) {
                m_message = message;
                event_mask |= 32;
            }

            GPlace destination = copy.getDestination();
            boolean destination_same = false;
            if (null == destination) {
                if (null == m_destination) {
                    destination_same = true;
                }
            }
            else {
                if (null != m_destination) {
                    if (destination.isEqual(m_destination)) {
                        destination_same = true;
                    }
                }
            }
            // The new destination is assigned directly, bypassing setPlace, so the updater is not
            // told.
            if (!destination_same) {
                m_destination = destination;
                event_mask |= 64;
            }

            NamedItem ticket_group = copy.getItem();
            boolean group_same = false;
            if (null == ticket_group) {
                if (null == m_ticket_group) {
                    group_same = true;
                }
            }
            else {
                if (null != m_ticket_group) {
                    if (ticket_group.isEqual(m_ticket_group)) {
                        group_same = true;
                    }
                }
            }
            if (!group_same) {
                addListener(ticket_group);
                event_mask |= 16777216;
            }

            //  Take over the stored data.
            m_etas = ((TicketImpl)copy).m_etas;
        }

        //  Fire off the events.
        if (0 != event_mask) {
            //  Make a local copy to use in our events.
            com.briroto.android.api.Ticket ticket = wrapThis(this);

            //  Go ahead and notify about the update.
            onEvent(m_session, 4, event_mask, ticket);
            // This assumes m_session is non-null whenever any mask bit is set.
            m_session.onEvent(m_session, 1, 524288, ticket);
        }
    }

    /**
     * Takes over the stored data of the given ticket.
     *
     * @param copy          The ticket to copy.
     */
    @Override
    public void merge(PrivateTicket copy)
    {
        m_etas = ((TicketImpl)copy).m_etas;
    }

    /**
     * Attaches the ticket to a session and an owner, or detaches it when the session is null.
     *
     * @param session   The session to assign.
     * @param owner     Holder for the ticket.
     */
    @Override
    public void setOwner(Session session, Stoppable owner)
    {
        Session previous = m_session;

        //  Assign the session and the ticket owner.
        m_session       = session;
        m_ticket_list   = owner;

        //  Update the session for all invites.
        int i;
        int count = m_invites.size();
        for (i = 0; i < count; ++i) {
            ((PrivateInvite)m_invites.elementAt(i)).setSession(m_session);
        }

        // The previous session is kept because cancelling the timer needs the handler that
        // scheduled it. m_session is already null at this point.
        if (null == m_session) {
            //  Stop the timer if we were attached.
            if (null != previous) {
                cancelExpireTimer(previous);
            }

            //  Stop the updater as well.
            if (!m_is_local) {
                m_updater.stop();
            }
        } else {
            //  Unless we're in state 2 or 8, check for expiry now.
            if (0 == (m_state & (2 | 8))) {
                long now = m_session.getClock().getTime();
                isExpiredAt(now);
            }

            //  Ensure our updater state is current.
            if (!m_is_local) {
                m_updater.start(m_session, wrapThis(this));
                m_updater.onEvent(m_state);

                //  Pull out some state while we're at it.
                m_view_timeout = (int) m_session.getSettings().getRequestTimeout();
                m_clock = m_session.getClock();
            }
        }
    }

    /**
     * Starts or stops the expiration handling.
     *
     * @param active        Whether or not the timer should be active.
     */
    @Override
    public void setActive(boolean active)
    {
        if (active) {
            if (!m_is_local) {
                //  Check for expiry and start the timer if needed.
                long now = m_session.getClock().getTime();
                // The timer is only needed in states with bit 8, 16 or 32 set, and only if
                // isExpiredAt did not just change the state. This branch reads m_session and
                // assumes one is attached.
                if (!isExpiredAt(now) && (0 != (m_state & (8 | 16 | 32)))) {
                    startExpireTimer(now);
                }

                //  Start the updater.
                m_updater.start(m_session, wrapThis(this));
                m_updater.onEvent(m_state);
            }
        } else {
            //  A local ticket in state 8 or 16 falls back to state 8.
            if (m_is_local && (0 != (m_state & (8 | 16)))) {
                m_state = 8;
            }

            //  Always stop this timer.
            cancelExpireTimer(m_session);
        }
    }

    /**
     * Sets the state of the ticket.
     *
     * @param state     New state.
     * @return  True if state changed.
     */
    @Override
    public boolean hasFlag(int state)
    {
        // Computed before the guard and the assignment, so the return value and the notification
        // reflect only a real change.
        boolean changed_state           = (m_state != state);

        //  From state 32 only a state with bit 64 is accepted, and
        //  from state 128 only a state with bits 0x1100.
        boolean ignore_update = ((32 == m_state) && (0 == (state & 64)))
                             || ((128 == m_state) && (0 == (state & 0x1100)));
        if (ignore_update) {
            return false;
        }

        //  Update the state.
        m_state = state;

        //  Notify of the state change.
        if ((null != m_session) && changed_state) {
            Logger.log(1, "[Ticket.setState] New state:" + PhoneUtil.toString(m_state));

            Session session = m_session;
            int eventState = state;

            //  Handle the move to state 64.
            if (64 == eventState) {
                //  Notify the owner.
                if (null != m_ticket_list) {
                    m_ticket_list.updateOrder();
                }

                //  Track the event.
                session.getAnalytics().logEvent(wrapThis(this), staticString("ticket"), staticString("state"), staticString("expired"));

                //  Dispatch the event.
                onEvent(session, 4, 2, wrapThis(this));

                if (m_is_local) {
                    session.onEvent(session, 1, 32768, null);
                } else {
                    session.onEvent(session, 1, 524288, wrapThis(this));
                }
            }

            //  Run the expire timer in states 8, 16 and 32 only.
            if (0 != (state & (8 | 16 | 32))) {
                long now = session.getClock().getTime();
                startExpireTimer(now);
            } else {
                cancelExpireTimer(session);
            }

            //  Keep the updater current.
            if (!m_is_local) {
                m_updater.onEvent(m_state);
            }
        }

        return changed_state;
    }

    /**
     * Sets the state according to the given time.
     *
     * @param  now The time to compare the ticket expiry to.
     * @return Whether or not the state changed.
     */
    @Override
    public boolean isExpiredAt(long now)
    {
        boolean expired = false;

        //  We won't expire zero'd tickets.
        if (0 != m_expire_time) {
            // When the last event time and the expire time differ, the span between them maps to
            // state 32. Before both is 16, after both is 64.
            if (m_last_event_time != m_expire_time) {
                //  Order the last event time and the expire time.
                long earlier = (m_last_event_time < m_expire_time) ? m_last_event_time : m_expire_time;
                long later = (m_last_event_time < m_expire_time) ? m_expire_time : m_last_event_time;

                //  Before, after or between the two times.
                if (now < earlier) {
                    // The return value is whether hasFlag changed the state, not whether the
                    // ticket has expired.
                    expired = hasFlag(16);

                } else if (now > later) {
                    expired = hasFlag(64);

                } else {
                    expired = hasFlag(32);

                }
            } else {
                //  Still state 16 up to and including the expire time.
                expired = (now <= m_expire_time);
                // hasFlag(16) or hasFlag(64) is chosen according to whether now is within the
                // expire time.
                expired = hasFlag(expired ? 16 : 64);

            }
        }

        //  Hand back whether or not we changed states.
        return expired;
    }

    /**
     * Sets the ticket group to which this ticket belongs, if any.
     *
     * @param ticket_group  The ticket group.
     */
    @Override
    public void addListener(NamedItem ticket_group)
    {
        m_ticket_group = ticket_group;

        //  Attach the group if we have a session.
        if ((null != m_session) && (null != m_ticket_group)) {
            ((Destination)m_ticket_group.getImage()).attach(m_session.getGroups());
        }
    }

    /**
     * Sets the last event time, and optionally the expire time.
     *
     * @param event_at      The new time.
     * @param active        If true, the expire time is set as well.
     */
    @Override
    public void setActiveFlag(long event_at, boolean active)
    {
        //  Look for a difference.
        boolean updated = (m_last_event_time != event_at);

        m_last_event_time = event_at;

        // With active set, the expire time follows the event time and the duration is recomputed
        // from the start time. For example, start=1000 and event=61000 give a duration of 60000.
        if (active) {
            m_expire_time = event_at;

            //  Also update our total duration as well.
            if (0 != m_start_time) {
                m_duration = (int) (m_expire_time - m_start_time);
            }
        }

        //  From here, we can't do anything if we don't have a session.
        if (null == m_session) {
            return;
        }

        //  Notify the owner.
        if ((null != m_ticket_list) && active) {
            m_ticket_list.updateOrder();
        }

        //  Check the state and restart the expiration timer if needed.
        long now = m_session.getClock().getTime();
        // isExpiredAt returns whether the state changed, so the timer starts only when the state
        // stayed put.
        boolean expired = isExpiredAt(now);
        if (updated && !expired && (0 != (m_state & (8 | 16 | 32)))) {
            startExpireTimer(now);
        }

        //  Let the store know the new expire time.
        if (active && !m_is_local) {
            TicketStore store = m_session.getTicketStore();
            store.updateLatestExpireTime(event_at);
        }
    }

    /**
     * Returns the session owning a ticket.
     */
    @Override
    public Session getSession()
    {
        return m_session;
    }

    /**
     * Returns the owner of the ticket
     *
     * @return  Owner of the ticket
     */
    /**
     * True when the ticket has a destination.
     */
    @Override
    public boolean isDestination()
    {
        return (null != m_destination);
    }

    /**
     * True when the ticket belongs to a ticket list.
     */
    @Override
    public boolean isOwner()
    {
        return (null != m_ticket_list);
    }

    /**
     * True once the ticket is completed (state 64).
     */
    @Override
    public boolean isRemoved()
    {
        return (64 == m_state);
    }

    @Override
    public Stoppable getOwner()
    {
        return m_ticket_list;
    }

    /**
     * Adds an invite entry.
     *
     * @param invite     The invite to add.
     */
    @Override
    public void addMember(Invite invite)
    {
        //  The invite needs to know its owning session.
        ((PrivateInvite)invite).setSession(m_session);

        //  Go ahead and add this thing.
        m_invites.addElement(invite);
    }

    /**
     * Removes an invite entry.
     *
     * @param invite     The invite to remove.
     * @param notify     Whether to send an update event when the view state changed.
     */
    @Override
    public void setMember(Invite invite, boolean notify)
    {
        //  No associated session.
        ((PrivateInvite) invite).setSession(null);

        //  Go ahead and remove it.
        m_invites.removeElement(invite);

        //  If the view state changed, issue an update event.
        if (notify && isComplete() && (null != m_session)) {
            onEvent(m_session, 4, 16384, wrapThis(this));
        }
    }

    /**
     * Clears all existing invite records on the ticket.
     */
    @Override
    public void clearEvents()
    {
        // Removes from the end so each index stays valid while the list shrinks. notify=false
        // sends no events.
        while (m_invites.size() > 0) {
            setMember(m_invites.elementAt(m_invites.size() - 1), false);
        }
    }

    /**
     * Recalculates the end of the view window from the most recent invite view.
     *
     * @return  True if the within-view-window flag changed.
     */
    @Override
    public boolean isComplete()
    {
        //  Find the most recent view.
        long latest = 0;
        int i;
        int invites = m_invites.size();
        for (i = 0; i < invites; ++i) {
            Invite invite = m_invites.elementAt(i);
            long viewed = invite.getLastViewTime();
            if (viewed > latest) {
                latest = viewed;
            }
        }

        //  See whether we're still within the view window.
        m_last_view_expiry = latest + m_view_timeout;
        long now = (null != m_clock) ? m_clock.getTime() : 0;
        // Returns only whether the in-window flag flipped since the last call. isStale reads the
        // stored end time.
        boolean s = (now < m_last_view_expiry);
        boolean changed = (m_completed != s);

        //  Save state.
        m_completed = s;

        return changed;
    }

    /**
     * Called when the expire timer has fired.
     */
    @Override
    public void markComplete()
    {
        //  Clear our timer data - it has already fired.
        m_timer_task = null;

        if (null != m_session) {
            //  Check the state again, warning if the timer fired before the expire time.
            long now = m_session.getClock().getTime();
            // The timer fires OFFSET_FROM_FIRE past its threshold, so firing before m_expire_time
            // is logged. The state is checked either way.
            if (now < m_expire_time) {
                Logger.log(4, "[Ticket.completeExpireTimer] Timer has fired prematurely");
            }
            isExpiredAt(now);
        }
    }

    /**
     * Sets the data listener.
     *
     * @param listener     The listener to store.
     */
    @Override
    public void addPoint(Place listener)
    {
        m_data_listener = listener;
    }

    /**
     * Returns the data listener.
     *
     * @return  The stored listener.
     */
    @Override
    public Place getPoints()
    {
        return m_data_listener;
    }

    /**
     * Logs that the ticket was truncated.
     *
     * @param ticket        The API ticket.
     */
    private void sendTruncatedState(com.briroto.android.api.Ticket ticket)
    {
        m_session.getAnalytics().logEvent(ticket, staticString("ticket"), staticString("state"), staticString("truncated"));
    }

    /**
     * Turns an expiration timer on.
     *
     * @param  now The current session time.
     */
    private void startExpireTimer(long now)
    {
        //  Flush any existing timer.
        if (null != m_timer_task) {
            m_session.getScheduler().cancel(m_timer_task);
        }

        //  Allocate a new task.
        m_timer_task = new ExpireTimerTask(this, wrapThis(this));

        //  If the session is active, start a timer.
        if (m_session.isActive()) {
            //  Fire at the next of the expire time and the last event time still ahead.
            long threshold;
            // Picks the next instant the state can change. Both times past: retry shortly after
            // now. One time ahead: use it. Both ahead: the earlier one. For example, now=1000,
            // expire=5000, last event=3000 gives threshold 3000.
            if (m_expire_time < now) {
                if (m_last_event_time < now) {
                    threshold = now + OFFSET_FROM_NOW;
                } else {
                    threshold = m_last_event_time;
                }
            } else {
                if (m_last_event_time < now) {
                    threshold = m_expire_time;
                } else {
                    if (m_expire_time < m_last_event_time) {
                        threshold = m_expire_time;
                    } else {
                        threshold = m_last_event_time;
                    }
                }
            }

            // The timer fires OFFSET_FROM_FIRE after the threshold, so isExpiredAt sees a time
            // strictly past it. With threshold 3000 and now 1000 the delay is 2250.
            long delay = threshold - now + OFFSET_FROM_FIRE;

            //  Turn it on.
            m_session.getScheduler().postDelayed(m_timer_task, delay);

            Logger.log(1, "[Ticket.startExpireTimer] Scheduling timer:" + PhoneUtil.toString(delay));
        }
    }

    /**
     * Turns the expiration timer off.
     *
     * @param  session  The owning session object.
     */
    private void cancelExpireTimer(Session session)
    {
        //  If we were registered, unregister now.
        if (null != m_timer_task) {
            Logger.log(1, "[Ticket.cancelExpireTimer] Cancelled");

            //  Cancel it.
            session.getScheduler().cancel(m_timer_task);

            m_timer_task = null;
        }
    }

    /**
     * Determines if two entities are equal by value.
     *
     * @param  ticket The ticket to compare with.
     * @return Whether or not two Tickets are equivalent by message, destination and invites.
     */
    @Override
    public boolean isEqual(GCommon ticket)
    {
        TicketImpl impl = (TicketImpl)ticket;
        boolean same = false;

        if (null == impl) {
            return false;
        }

        // Identity is compared against the wrapped reference.
        if (wrapThis(this) == ticket) {
            same = true;
        } else if (!safeEquals(m_message, impl.m_message)) {
            same = false;
        } else {
            //  Verify the destinations are equivalent.
            if (null != m_destination) {
                if (!m_destination.isEqual(impl.m_destination)) {
                    return false;
                }
            } else {
                if (null != impl.m_destination) {
                    return false;
                }
            }

            int i;
            int j;
            int myCount = m_invites.size();
            int otherCount = impl.m_invites.size();
            if (myCount != otherCount) {
                same = false;
            } else {
                same = true;

                //  Each invite here must have an equal invite in the other ticket.
                for (i = 0; i < myCount; ++i) {
                    Invite invite = m_invites.elementAt(i);

                    boolean found = false;
                    for (j = 0; j < otherCount; ++j) {
                        Invite otherInvite = impl.m_invites.elementAt(j);
                        if (invite.isEqual(otherInvite)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        same = false;
                        break;
                    }

                    same = true;
                }
            }
        }

        return same;
    }

    /**
     * Serializes data to a value map.
     *
     * @param data      Value map in which to place data.
     * @param flags     Serialization flags.
     */
    @Override
    public void onResult(ValueMap data, int flags)
    {
        //  Only save non-empty strings.
        if (!isEmpty(m_id)) {
            data.put(staticString("id"), m_id);
        }
        if (!isEmpty(m_code)) {
            data.put(staticString("code"), m_code);
        }
        if (!isEmpty(m_name)) {
            data.put(staticString("name"), m_name);
        }

        //  Always persist numerics.
        data.put(staticString("stal"), m_stalled);
        data.put(staticString("sts"), m_start_time);
        data.put(staticString("ets"), m_expire_time);
        data.put(staticString("dur"), m_duration);
        data.put(staticString("st"), m_state);
        data.put(staticString("lets"), m_last_event_time);

        //  Only save non-empty strings.
        if (!isEmpty(m_message)) {
            data.put(staticString("msg"), m_message);
        }

        //  Put the destination into its own object.
        if (null != m_destination) {
            EntityCallback dest = (EntityCallback) m_destination;
            ValueMap block = new JsonValue(2);
            dest.onResult(block, flags);
            data.putMap(staticString("dst"), block);
        }

        //  Put the invites into their own object.
        int i;
        int count = m_invites.length();
        if (count > 0) {
            ValueMap array = new JsonValue(1);
            for (i = 0; i < count; ++i) {
                PrivateInvite invite = (PrivateInvite) m_invites.elementAt(i);
                ValueMap invite_data = new JsonValue(2);
                invite.onResult(invite_data, flags);

                array.appendMap(invite_data);
            }

            data.putMap(staticString("recs"), array);
        }

        //  Always persist numerics.
        data.put(staticString("eta"), m_eta);
        data.put(staticString("etaTs"), m_eta_start);

        //  Put the route into its own object.
        if (null != m_route) {
            ValueMap block = new JsonValue(2);
            ((TicketList)m_route).onResult(block, flags);
            data.putMap(staticString("route"), block);
        }
    }

    /**
     * Deserializes data from a value map.
     *
     * @param data      The value map to deserialize from.
     */
    @Override
    public void onError(ValueMap data)
    {
        //  Store all of the data fields.
        m_id         = data.getString(staticString("id"));
        String code  = data.getString(staticString("code"));
        if (!isEmpty(code)) {
            long code_start = CodeUtil.toLong(code);
            setKeyAt(code, code_start);
        }

        // The flag is restored from its stored value; a missing key reads as false.
        m_stalled       = (0 != data.getLong(staticString("stal")));

        //  Read the times and the state.
        long start              = data.getLong(staticString("sts"));
        // The "ets" value holds the expire time. Replaying it through setActiveFlag with true
        // restores both times and the duration.
        long last_event_time    = data.getLong(staticString("ets"));
        long duration           = data.getLong(staticString("dur"));
        int state               = (int) data.getLong(staticString("st"));

        // The start time is set first so that setActiveFlag can derive the duration from it.
        setStartTime(start);
        setActiveFlag(last_event_time, true);
        // An explicit "dur" then overrides the derived duration, unless it is -1.
        setDuration((int) duration);
        // A missing or zero state falls back to 1, the initial state.
        m_state = (0 != state) ? state : 1;

        //  Other properties.
        m_name              = data.getString(staticString("name"));
        m_message           = data.getString(staticString("msg"));

        //  Destination.
        ValueMap block = data.getMapByKey(staticString("dst"));
        if (null != block) {
            EntityCallback place = new PlaceImpl();
            place.onError(block);
            setPlace((GPlace)place);
        }

        //  Invites.
        ValueMap invites = data.getMapByKey(staticString("recs"));
        if (null != invites) {
            int i;
            int count = invites.size();
            for (i = 0; i < count; ++i) {
                ValueMap obj = invites.getMapAt(i);
                PrivateInvite invite = new InviteRecord();
                invite.onError(obj);
                addMember(invite);
            }
        }

        m_eta = data.getLong(staticString("eta"));
        m_eta_start = data.getLong(staticString("etaTs"));

        //  Routing.
        ValueMap route = data.getMapByKey(staticString("route"));
        if (null != route) {
            TicketList history = new LocationHistory();
            history.onError(route);
            m_route = history;
        }
    }

    /**
     * Adds an event listener for this entity.
     *
     * @param listener      Listener to register.
     * @return              The result of the event sink.
     */
    @Override
    public boolean addListener(EventListener listener)
    {
        return m_listeners.addListener(listener);
    }

    /**
     * Removes an event listener for this entity.
     *
     * @param listener      Listener to remove.
     * @return              The result of the event sink.
     */
    @Override
    public boolean removeListener(EventListener listener)
    {
        return m_listeners.removeListener(listener);
    }

    /**
     * Removes all event listeners for this entity.
     *
     * @return              The result of the event sink.
     */
    @Override
    public boolean removeAllListeners()
    {
        return m_listeners.removeAllListeners();
    }

    /**
     * Returns all of the event listeners for this entity.
     *
     * @return              Active listeners.
     */
    @Override
    public GArray<EventListener> getListeners()
    {
        return m_listeners.getListeners();
    }

    /**
     * Fires an event from this entity.
     */
    @Override
    public void onEvent(BrirotoClient client, int category, int flag, Object contents)
    {
        m_listeners.eventsOccurred(wrapThis(this), client, category, flag, contents);
    }

    /**
     * Returns whether a given key has a value for this object.
     */
    @Override
    public boolean containsKey(long key)
    {
        return m_listeners.hasProperty(key);
    }

    /**
     * Associates an arbitrary value with a given key for this object.
     */
    @Override
    public void setValue(long key, Object obj)
    {
        m_listeners.setProperty(key, obj);
    }

    /**
     * Returns an arbitrary value associated with a given key for this object.
     */
    @Override
    public Object getValue(long key)
    {
        return m_listeners.getProperty(key);
    }

    /**
     * Removes an arbitrary value associated with a given key for this object.
     */
    @Override
    public void removeValue(long key)
    {
        m_listeners.removeProperty(key);
    }

    /**
     * Returns all property keys for this entity.
     */
    @Override
    public Enumeration<Long> getKeys()
    {
        return m_listeners.propertyKeys();
    }

    /**
     * Copies the properties of another object into this one.
     */
    @Override
    public void attach(GObservable source)
    {
        m_listeners.copyPropertiesFrom(source);
    }

    private NamedItem m_ticket_group;
    private boolean m_completed;
    private long m_updated_at;
    private int m_view_timeout;
    private long m_last_view_expiry;
    private boolean m_is_local;
    private boolean m_active;
    private long m_code_start;
    private String m_id;
    private String m_tag;
    private long m_eta_start;
    private long m_eta;
    private boolean m_stalled;
    private String m_message;
    private int m_duration;
    private Hashtable<Long, ValueMap> m_etas;
    private String m_code;
    private GPlace m_destination;
    private String m_name;
    private Session m_session;
    private Place m_data_listener;
    private Stoppable m_ticket_list;
    private TicketList m_history;
    private String m_source;
    private int m_state;

    private Dispatcher m_updater;

    private Stats m_route;
    private VectorArray<Invite> m_invites;
    private long m_start_time;
    private long m_expire_time;
    private long m_last_event_time;
    private Runnable m_timer_task;
    private EventSink m_listeners;
    private TimeSource m_clock;

    private static final long OFFSET_FROM_NOW       = 50;
    private static final long OFFSET_FROM_FIRE      = 250;
}
