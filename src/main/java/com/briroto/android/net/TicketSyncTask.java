/*
 * Applies a parsed ticket envelope to the locally held ticket and user, then raises change events.
 * The constructor sends the ticket's short id and seeds m_nextCursor from the ticket's stored
 * expiry, the same value the envelope's next key sets. handleTicketInvite copies user data, times,
 * message, destination, app, range and status, extends the location track, records joined and left
 * entries and compares invite sets. Along the way it builds a bit mask of what changed and reports
 * it in one onEvent call. Group-invite, ticket-request and failure replies all go to
 * handleFailure.
 */
package com.briroto.android.net;

import com.briroto.android.api.TicketEntry;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Stats;
import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;

import java.util.Hashtable;

class TicketSyncTask extends InviteRequest
{
    public TicketSyncTask(Session context, Participant user, PrivateTicket ticket)
    {
        super(context, ticket.getShortId(), null, 0, null);

        m_user = user;
        m_ticket = ticket;

        // A nonzero expiry marks this as a follow-up sync, which changes how the user id and
        // failures are handled later.
        m_nextCursor = m_ticket.getExpiry();
    }

    @Override
    public boolean usesAgentHeader()
    {
        return false;
    }

    @Override
    protected boolean handleTicketInvite()
    {
        // Get the data that came from server
        TicketEnvelopeParser data = m_response.ticketInvite;
        Participant from = data.user;
        PrivateTicket ticketData = data.ticketData;

        // If a cursor was used then restore the id
        String userId = m_user.getId();
        // On follow-up syncs the parsed user's title is overwritten with the local user's id
        // before copying, so copyMember does not take whatever id the reply supplied.
        if (0 != m_nextCursor)
        {
            from.setTitle(userId);
        }

        // Nothing is applied and no event is raised unless the local user has a session and the
        // ticket has an owner; the method returns true either way.
        if ((null != m_user.getSession()) && (null != m_ticket.getOwner()))
        {
            // Copy the latest data over
            m_user.copyMember(from, m_session);

            // Copy/sync ticket state
            int ticketState = 0;
            // ticketState gathers change bits: 0x4 when the state was 2, 0x10 times, 0x20 message,
            // 0x40 destination, 0x80 track, 0x100 range, 0x200 status, 0x2000 new invites, 0x8000
            // dropped or updated invites, and 0x1000000 app.
            boolean wasExpired = 2 == m_ticket.getState();
            if (wasExpired)
            {
                ticketState |= 0x4;
            }
            // Expiry is copied every time, so a TicketSyncTask built later seeds its cursor from
            // the envelope's next value.
            m_ticket.setExpiry(ticketData.getExpiry());
            long start = ticketData.getStartTime();
            // Zero means the reply carried no start time; only a differing nonzero value changes
            // the ticket and sets 0x10.
            if ((0 != start) && (m_ticket.getStartTime() != start))
            {
                m_ticket.setStartTime(start);
                ticketState |= 0x10;
            }
            long expires = ticketData.getExpireTime();
            if ((0 != expires) && (m_ticket.getExpireTime() != expires))
            {
                m_ticket.setActiveFlag(expires, true);
                ticketState |= 0x10;
            }
            if (0 != (m_ticket.getState() & 8))
            {
                long now = m_session.getTime();
                m_ticket.isExpiredAt(now);
            }

            // Update message?
            if (data.hasMessage || (null != ticketData.getMessage()))
            {
                // Either a has-flag from a type-64 event or a parsed value triggers the copy, so a
                // flagged field is overwritten with whatever ticketData holds, possibly null.
                m_ticket.setMessage(ticketData.getMessage());
                ticketState |= 0x20;
            }

            // Update destination?
            if (data.hasDestination || (null != ticketData.getDestination()))
            {
                m_ticket.setPlace(ticketData.getDestination());
                ticketState |= 0x40;
            }

            // Update app?
            if (data.hasApp || (null != ticketData.getItem()))
            {
                m_ticket.addListener(ticketData.getItem());
                ticketState |= 0x1000000;
            }

            // Update range?
            if (data.hasEta)
            {
                // A type-64 eta event clears both range and status and reports both bits, since
                // 0x300 is 0x100 plus 0x200.
                m_ticket.setRange(0, 0);
                m_ticket.setStatus(null);

                ticketState |= 0x300;
            }
            else
            {
                // Otherwise the range is applied only when both values read through getCreatedAt
                // and getUpdatedAt are nonzero.
                long eta = data.ticketData.getCreatedAt();
                long timestamp = data.ticketData.getUpdatedAt();
                if ((0 != eta) && (0 != timestamp))
                {
                    m_ticket.setRange(timestamp, eta);

                    ticketState |= 0x100;
                }

                Stats status = data.ticketData.getStats();
                if (null != status)
                {
                    m_ticket.setStatus(status);

                    ticketState |= 0x200;
                }
            }

            // Update route?
            TicketList tlData = (TicketList)ticketData.getOwnerStats();
            // The parsed track is filled by LocationTrackParser; an empty one skips the whole
            // route step.
            if (tlData.length() > 0)
            {
                long now = m_session.getClock().getTime();

                TicketList tlFrom = (TicketList)m_ticket.getOwnerStats();
                tlFrom.setFlag(now, false);

                LocationFix lastPoint;
                // The local track's newest pending point is saved before setStatusAt replaces the
                // track's points, then put back at the front of the sent points.
                if (tlFrom.length() > 0)
                {
                    lastPoint = tlFrom.getPendingPoints().getLast();
                }
                else
                {
                    lastPoint = null;
                }

                // The merge uses the time of the parsed track's newest pending point.
                tlFrom.setStatusAt(tlData, tlData.getPendingPoints().getLast().getTime());

                if (null != lastPoint)
                {
                    tlFrom.getSentPoints().addFirst(lastPoint);
                }

                // If we have points then use it
                if (tlFrom.length() > 0)
                {
                    // The newest point after the merge is also handed to the user.
                    m_user.addPoint(tlFrom.getPendingPoints().getLast());
                }

                ticketState |= 0x80;
            }

            /////////////////////////////////////
            // Update joined?
            int joined = data.joinedMembers.size();
            // Each joined entry updates the ticket's notes, then one event with mask 4194304
            // carries the whole list.
            if (joined > 0)
            {
                for (int ii=0; ii<joined; ii++)
                {
                    TicketEntry entry = data.joinedMembers.elementAt(ii);
                    m_ticket.updateNote(entry.getSentTime(), entry.getName(), entry.getValues());
                }

                TicketListResult tlr = new TicketListResult(m_ticket, data.joinedMembers);
                m_ticket.onEvent(m_session, 4, 4194304, tlr);
            }
            /////////////////////////////////////

            /////////////////////////////////////
            // Update left?
            int left = data.leftMembers.size();
            // Left entries pass their time and name to setLabel, then one event with mask 8388608
            // carries the list.
            if (left > 0)
            {
                for (int ii=0; ii<left; ii++)
                {
                    TicketEntry entry = data.leftMembers.elementAt(ii);
                    m_ticket.setLabel(entry.getSentTime(), entry.getName());
                }

                TicketListResult tlr = new TicketListResult(m_ticket, data.leftMembers);
                m_ticket.onEvent(m_session, 4, 8388608, tlr);
            }
            /////////////////////////////////////

            /////////////////////////////////////
            // Check if our properties set has changed
            if (data.hasProperties)
            {
                // Invites are compared by token. A parsed token missing from the current set sets
                // 0x2000, and a current token missing from the parsed set sets 0x8000. Example:
                // current a,b and parsed b,c set both bits. Duplicate current tokens collapse into
                // one table entry.
                GArray<Invite> currentInvites = m_ticket.getInvites();
                int currentLength = currentInvites.length();
                GArray<Invite> newInvites = data.ticketData.getInvites();
                int newLength = newInvites.length();
                if (currentLength > 0)
                {
                    if (newLength > 0)
                    {
                        // Need to check against one another
                        Hashtable currentByToken = new Hashtable();

                        int ii;

                        // Store our current data in the table
                        for (ii=0; ii<currentLength; ii++)
                        {
                            Invite item = currentInvites.at(ii);
                            currentByToken.put(item.getToken(), item);
                        }

                        // Check if new data contains elements not in current table
                        for (ii=0; ii<newLength; ii++)
                        {
                            String key = newInvites.at(ii).getToken();
                            if (currentByToken.containsKey(key))
                            {
                                // Removing matched tokens leaves only the current invites that the
                                // reply dropped.
                                currentByToken.remove(key);
                            }
                            else
                            {
                                ticketState |= 0x2000;
                            }
                        }
                        if (currentByToken.size() > 0)
                        {
                            ticketState |= 0x8000;
                        }
                    }
                    else
                    {
                        // Populated => empty
                        ticketState |= 0x8000;
                    }
                }
                else
                {
                    // Empty => populated?
                    if (newLength > 0)
                    {
                        ticketState |= 0x2000;
                    }
                }

                // Clear out invites / memebers
                m_ticket.clearEvents();
            }
            /////////////////////////////////////

            /////////////////////////////////////
            // Fill the invite list with the parsed Invite List
            GArray<Invite> parsedInvites = data.ticketData.getInvites();
            // Parsed invites are added after any clearing above. When no properties array came,
            // the old ones stay and any addition sets 0x2000.
            int parsedLength = parsedInvites.length();
            if (parsedLength > 0)
            {
                for (int ii=0; ii<parsedLength; ii++)
                {
                    m_ticket.addMember(parsedInvites.at(ii));
                }

                if (!data.hasProperties)
                {
                    ticketState |= 0x2000;
                }
            }
            /////////////////////////////////////

            /////////////////////////////////////
            // Update the members named in the parsed Recipient List
            int recipientLength = data.invites.length();
            // Recipients that lacked a type are matched to existing invites by token and passed to
            // setMember with false. Any recipient at all sets 0x8000, even when none matched.
            if (recipientLength > 0)
            {
                for (int ii=0; ii<recipientLength; ii++)
                {
                    Invite recipient = data.invites.at(ii);
                    Invite existing = m_ticket.findInvite(recipient.getToken());
                    if (null != existing)
                    {
                        m_ticket.setMember(existing, false);
                    }
                }

                ticketState |= 0x8000;
            }
            /////////////////////////////////////

            if (0 != ticketState)
            {
                // One event carries the combined mask with the ticket as payload, so a sync that
                // changed nothing raises no event.
                m_ticket.onEvent(m_session, 4, ticketState, m_ticket);
            }

            if (0 != ticketState)
            {
                m_session.getServerPost().setBatchSize(32768);
            }
        }
        return true;
    }

    @Override
    protected boolean handleGroupInvite()
    {
        // Group-invite and ticket-request replies are treated as failures for a ticket sync.
        return handleFailure();
    }

    @Override
    protected boolean handleTicketRequest()
    {
        return handleFailure();
    }

    @Override
    protected boolean handleFailure()
    {
        // Check if a private invite
        if (m_ticket.isPrivate())
        {
            // A first sync, with no cursor, passes 4 to hasFlag and reports event 1024, and for
            // private tickets also removes the user from pending members. Follow-up syncs only
            // pass 64 to hasFlag and raise no event.
            if (0 == m_nextCursor)
            {
                m_ticket.hasFlag(4);
                m_ticket.onEvent(m_session, 4, 1024, m_ticket);

                // Remove this user
                ((UserManager)m_session.getMembers()).removePending(m_user);
            }
            else
            {
                m_ticket.hasFlag(64);
            }
        }
        else
        {
            if (0 == m_nextCursor)
            {
                m_ticket.hasFlag(4);
                m_ticket.onEvent(m_session, 4, 1024, m_ticket);
            }
            else
            {
                m_ticket.hasFlag(64);
            }
        }
        // Returns false, unlike handleTicketInvite, which returns true.
        return false;
    }

    protected Participant m_user;
    protected PrivateTicket m_ticket;
}
