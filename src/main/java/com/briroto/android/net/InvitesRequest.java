/*
 * Requests invite view updates since the last committed refresh, then merges the reply into
 * session state through applyResponse. The merge covers location profile settings, the committed
 * clock value, and viewer counts and last-view times on known tickets. It also fetches unknown
 * tickets, optionally reloads the full history, stores a view time and notifies listeners. The
 * since value and siblings flag are read in the constructor, so the URL reflects the session at
 * construction time. processResponse applies the reply only when its result is "ok".
 */
package com.briroto.android.net;

import com.briroto.android.api.SessionSettings;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.VectorArray;

class InvitesRequest extends ResponseAdapter {

    private Session session;
    private long lastRefresh;
    private boolean includeSiblings;
    private InvitesResponse response;

    public InvitesRequest(Session session) {
        this.session = session;
        // Read once here; a later change to the clock does not alter the since parameter of this
        // request.
        lastRefresh = this.session.getClock().commitLatency(true);
        includeSiblings = this.session.isTrackingEnabled();

        response = new InvitesResponse();
        super.response = response;
    }

    @Override
    public String buildUrl(String invitesApiHost, String sessionApiKey) {
        StringBuilder buffer = new StringBuilder(256);
        if (null != invitesApiHost) {
            buffer.append(AppConstants.getSecureScheme());
            buffer.append(invitesApiHost);
        }
        buffer.append("users/self/invites?only_views=true&since=");
        buffer.append(lastRefresh);
        
        // The query already began with "?", so later parameters use "&"; e.g. a null host,
        // lastRefresh 100, tracking on and key K give
        // "users/self/invites?only_views=true&since=100&siblings=true&oauth_token=K".
        if (includeSiblings) {
            buffer.append("&siblings=true");
        }

        if (null != sessionApiKey) {
            buffer.append("&oauth_token=");
            buffer.append(sessionApiKey);
        }
        
        return buffer.toString();
    }

    @Override
    public boolean processResponse() {
        boolean success = false;
        if (response.result.equals("ok")) {
            applyResponse(session, response);
            success = true;
        }
        return success;
    }

    @Override
    public void cancel() {
        response = new InvitesResponse();
        super.response = response;
    }

    /**
     * Steps run in a fixed order: profile, clock, per-view updates, optional history fetch, stored
     * view time, then two notification passes, and finally the post rate.
     */
    public static void applyResponse(Session session, InvitesResponse response) {
        // Push location profile settings onto session
        if (null != response.locationProfile) {
            ShareListener settings = session.getSessionSettings();
            settings.setProfilesEnabled(true);
            settings.applyShareOptions(response.locationProfile);
        }

        // Update state
        long lastFullRefresh = 0L;
        // Zero is the InvitesResponse default when last_refresh is absent, so the clock then keeps
        // its value.
        if (0L != response.lastRefresh) {
            session.getClock().setCommittedLatency(response.lastRefresh);
        }

        VectorArray<PrivateTicket> toNotify = new VectorArray<PrivateTicket>();
        TicketStore ticketStore = session.getTicketStore();

        // Loop through the views and update cached messages and tickets
        for (int index = 0, count = response.views.size(); index < count; ++index) {
            PrivateInvite view = response.views.elementAt(index);
            String groupId = view.getTitle();
            PrivateTicket group = (PrivateTicket)ticketStore.getTicketById(groupId);
            
            if (null != group) {
                PrivateInvite cur = (PrivateInvite)group.findInvite(view.getToken());
                if (cur != null) {
                	long lastView = view.getLastViewTime();
                	int viewers = view.getViewers();

	                // A view counts as a change only when its time or viewer count differs from
	                // the cached invite. Each changed ticket is queued once. For outgoing tickets,
	                // lastFullRefresh takes the largest changed time, e.g. 50 and 80 give 80; with
	                // no change it stays 0 and is still passed to updateViewTime.
	                if ((cur.getLastViewTime() != lastView) || (cur.getViewers() != viewers)) {
	                	cur.setLastViewTime(lastView);
	                	cur.setViewers(viewers);
	                	
	                	if (!toNotify.contains(group)) {
	                        toNotify.addElement(group);
	                	}
	                
		                if (group.isOutgoing()) {
		                	if (lastView > lastFullRefresh) {
		                		lastFullRefresh = lastView; 
		                	}
		                }
	                }
                }
            }
            else {
                // An unknown ticket id gets a placeholder whose title is that id and which is
                // fetched from the server; the view's values are not applied to it.
                group = new TicketImpl(false);
                group.setTitle(groupId);
                ticketStore.fetchTicket(group, true);
            }
        }

        // Should the entire history be refreshed?
        if (response.refreshHistory) {
            ticketStore.fetchTickets(false);
        }

        // Update stored last view time
        ticketStore.updateViewTime(lastFullRefresh, true);

        // Changed tickets are notified first; the isComplete result is ignored in this pass.
        for (int ii = 0, count = toNotify.size(); ii < count; ++ii) {
            PrivateTicket group = toNotify.elementAt(ii);
            group.isComplete();
            group.onEvent(session, 4, 16384, group);
            session.onEvent(session, 1, 524288, group);
        }

        // Notify the remaining active tickets that report changes.
        GArray<Ticket> tickets = ticketStore.getTickets();
        // Walks tickets in store order and stops at the first inactive one, so only a leading run
        // of active tickets is visited. Queued tickets were already notified and are skipped. The
        // others are notified only when isComplete returns true.
        for (int ii = 0, count = tickets.length(); ii < count; ++ii) {
            PrivateTicket group = (PrivateTicket)tickets.at(ii);
            if (!group.isActive()) {
                // Stop at the first inactive ticket.
                break;
            }
            if (toNotify.contains(group)) {
                toNotify.removeElement(group);
            }
            else if (group.isComplete()) {
                group.onEvent(session, 4, 16384, group);
                session.onEvent(session, 1, 524288, group);
            }
        }

        // Update the time to wait between posting updates.
        if (0L != response.postRate) {
            // Zero leaves the post setting unchanged; other values are cast to int.
            session.getServerPost().setRetryCount((int)response.postRate);
        }
    }
}
