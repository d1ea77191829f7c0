/*
 * Presents a ticket through the LiteTicket interface, either wrapping a given ticket or creating
 * one through BrirotoFactory. Getters pass straight through to the ticket. add15Minutes and expire
 * both call the ticket's addPlace with a duration, and modify launches a send with a cancel
 * callback. addInvite filters by type before creating a user invite. Invites are exposed as a
 * lazily built mapped array whose elements are converted to lite adapters, cached per invite.
 */
package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.SendLauncher;
import com.briroto.android.lite.GInviteLite;

import java.util.Hashtable;

class TicketWrapper implements LiteTicket
{
    /**
     * Wraps an existing ticket.
     *
     * @param   ticket  Ticket being wrapped.
     */
    public TicketWrapper(com.briroto.android.api.Ticket ticket) {
        m_ticket = ticket;
        m_invitesLite2I = new Hashtable<com.briroto.android.api.Invite,GInviteLite>();
    }

    /**
     * Creates a new ticket with the given duration, message and destination.
     */
    public TicketWrapper(int duration, String message, GPlace destination) {
        m_ticket = BrirotoFactory.createInviteTicket(duration, message, destination);
        m_invitesLite2I = new Hashtable<com.briroto.android.api.Invite,GInviteLite>();
    }

    @Override
    public com.briroto.android.api.Ticket getShare() {
        return m_ticket;
    }

    @Override
    public long getStartTime() {
        return m_ticket.getStartTime();
    }

    @Override
    public long getExpireTime() {
        return m_ticket.getExpireTime();
    }

    @Override
    public String getMessage() {
        return m_ticket.getMessage();
    }

    @Override
    public GPlace getDestination() {
        return m_ticket.getDestination();
    }

    @Override
    public void add15Minutes() {
        // Returns without change unless the state shares a bit with mask 0x13. For example, state
        // 16 passes and state 4 does not.
        if ((m_ticket.getState() & 0x13) == 0) {
            return;
        }

        PrivateTicket ticket = (PrivateTicket)m_ticket;
        long startTime = ticket.getStartTime();
        int duration;
        // For a started ticket with no id, or whose flags equal expire minus start, the base
        // duration is the time left: expire time minus session time. Otherwise, and for an
        // unstarted ticket, the flags value is used.
        if (0L != startTime) {
            if (null == ticket.getId()) {
                Session session = ticket.getSession();
                duration = (int)(ticket.getExpireTime() - session.getTime());
            }
            else if (ticket.getFlags() == (int)(ticket.getExpireTime() - ticket.getStartTime())) {
                Session session = ticket.getSession();
                duration = (int)(ticket.getExpireTime() - session.getTime());
            }
            else {
                duration = ticket.getFlags();
            }
        } else {
            duration = ticket.getFlags();
        }

        int MINUTE = 60*1000;
        int FIFTEEN_MINUTES = 15*MINUTE;

        // Adds 900000 ms, so a remaining time of 300000 ms becomes 1200000 ms before it is passed
        // to addPlace.
        duration += FIFTEEN_MINUTES;
        m_ticket.addPlace(duration, (String)null, (GPlace)null);
    }

    @Override
    public boolean modify(int duration) {
        // Only a ticket in state exactly 16 can be modified, and its session must exist and be
        // started.
        if (16 != m_ticket.getState()) {
            return false;
        }

        PrivateTicket ticket = (PrivateTicket)m_ticket;
        Session platform = ticket.getSession();
        if (platform == null || !platform.isStarted()) {
            return false;
        }

        TicketCancelCallback cancelCallback = new TicketCancelCallback(PhoneUtil.newId(this), platform);
        return SendLauncher.launchSendFixed(platform, m_ticket, duration, cancelCallback);
    }

    @Override
    public void expire() {
        m_ticket.addPlace(0, (String)null, (GPlace)null);
    }

    @Override
    public boolean addInvite(int type, String value, String label) {
        boolean accepted = false;
        com.briroto.android.api.Invite invite;

        // Types 2 and 3 need a non-empty label, type 6 needs nothing, and any other type is
        // rejected. A null result from the factory also rejects; otherwise the ticket's addInvite
        // decides.
        switch (type)
        {
            case 2:
            {
                if (!PhoneUtil.isEmpty(label)) {
                    accepted = true;
                }
            }
            break;
            case 3:
            {
                if (!PhoneUtil.isEmpty(label)) {
                    accepted = true;
                }
            }
            break;
            case 6:
            {
                accepted = true;
            }
            break;
        }

        if (accepted) {
            invite = BrirotoFactory.createUser(type, value, label);
            if (null == invite) {
                accepted = false;
            } else {
                accepted = m_ticket.addInvite(invite);
            }
        }

        return accepted;
    }

    @Override
    public GArray<GInviteLite> getInvites() {
        // The array is built on the first call and then reused, so later calls return the same
        // object.
        if (m_invitesLite==null) {
            GArray<com.briroto.android.api.Invite> allInvites = m_ticket.getInvites();
            MappedArray<com.briroto.android.api.Invite,GInviteLite> invitesLite;
            invitesLite = new MappedArray<com.briroto.android.api.Invite,GInviteLite>(allInvites, PhoneUtil.newId(this));

            m_invitesLite = invitesLite;
        }
        return m_invitesLite;
    }

    /**
     * Maps an invite of the wrapped ticket to its lite form.
     */
    @Override
    public GInviteLite convert(com.briroto.android.api.Invite invite) {
        return toLite(invite);
    }

    public GInviteLite toLite(com.briroto.android.api.Invite invite) {
        GInviteLite invitex = m_invitesLite2I.get(invite);
        // The cache keeps one adapter per invite, so repeated conversions of the same invite
        // return the same object.
        if (invitex == null) {
            invitex = new InviteLiteAdapter(invite);
            m_invitesLite2I.put(invite, invitex);
        }
        return invitex;
    }

    private com.briroto.android.api.Ticket m_ticket;
    private GArray<GInviteLite> m_invitesLite;
    private Hashtable<com.briroto.android.api.Invite,GInviteLite> m_invitesLite2I;
}
