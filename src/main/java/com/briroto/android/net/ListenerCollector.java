package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.GroupSession;
import com.briroto.android.api.Member;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.VectorArray;

/**
 * Utility class that is able to take a listener,
 * traverse our object model looking
 * for all child objects that have that listener and return
 * the data. This method is mainly used when listeners are
 * added or removed directly, and we need to follow up with
 * configuring the connections.
 *
 */
class ListenerCollector {

    /**
     * Collect all observables that have the specified listener.
     *
     * @param session A session.
     * @param listener The listener to look for.
     * @return   A GArray object with all the collected observables.
     */
    public static GArray<GObservable> collectRelated(Session session, EventListener listener) {
        VectorArray<GObservable> related = new VectorArray<GObservable>();

        // Check session
        addIfListening(related, session, listener);
        addIfListening(related, session.getSettings(), listener);
        addIfListening(related, session.getFavoritesManager(), listener);
        addIfListening(related, session.getStatus(), listener);
        // Cast because the location manager type is not declared as an observable here.
        addIfListening(related, (GObservable) session.getSessionSettings(), listener);

        // Traverse all members
        Member member;
        GArray<Member> members = session.getMembers().getMembers();
        for (int i = 0, memberCount = members.length(); i < memberCount; ++i) {
            member = members.at(i);
            addIfListening(related, member, listener);

            // Account info
            addIfListening(related, member.getImage(), listener);

            // Sent tickets
            Ticket ticket;
            GArray<Ticket> tickets = member.getTickets();
            for (int j = 0, ticketCount = tickets.length(); j < ticketCount; ++j) {
                ticket = tickets.at(j);
                addIfListening(related, ticket, listener);
            }
        }

        // Received tickets on Session
        Ticket ticket;
        GArray<Ticket> mTickets = session.getTicketStore().getTickets();
        for (int i = 0, memberCount = mTickets.length(); i < memberCount; ++i) {
            ticket = mTickets.at(i);
            addIfListening(related, ticket, listener);
        }

        // Invite
        addIfListening(related, session.getGroups(), listener);

        // Invitee active sessions
        GroupSession groupSession;
        GArray<GroupSession> active = session.getGroups().getActiveSessions();
        for (int i = 0, activeCount = active.length(); i < activeCount; ++i) {
            groupSession = active.at(i);
            addIfListening(related, groupSession, listener);

            // Session account
            addIfListening(related, groupSession.getImage(), listener);
        }

        // Invitee pending sessions
        GArray<GroupSession> pending = session.getGroups().getSessions();
        for (int i = 0, pendingCount = pending.length(); i < pendingCount; ++i) {
            groupSession = pending.at(i);
            addIfListening(related, groupSession, listener);

            // Session account
            addIfListening(related, groupSession.getImage(), listener);
        }

        // Return the data
        return related;
    }

    /**
     * @exclude
     */
    public static void addIfListening(VectorArray<GObservable> collection, GObservable source, EventListener listener) {
        if (null == source) return;
        final int hashCode = listener.hashCode();
        final GArray<EventListener> listeners = source.getListeners();
        for (int i = 0, count = listeners.length(); i < count; ++i) {
            EventListener current = listeners.at(i);
            // Hash mismatch is a quick reject before the equals check.
            if (current.hashCode() != hashCode) {
                continue;
            }
            if (!current.equals(listener)) continue;
            collection.addElement(source);
            break;
        }
    }
}
