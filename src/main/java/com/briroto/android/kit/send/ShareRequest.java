/*
 * Collects the settings of a share (recipients, destination, message, duration and mode) and turns
 * them into a backend Ticket. It is either built empty or seeded from an existing ticket, after
 * which callers edit the public fields and the recipient list. createTicket builds a fresh ticket,
 * while updateTicket and writeTo push only what differs into an existing one. A duration of -1
 * means unset, and updateTicket never writes it. Recipients taken from the original ticket's
 * invites cannot be removed and are not added again on update.
 */
package com.briroto.android.kit.send;

import android.graphics.Color;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.Invite;
import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.controls.Photo;
import com.briroto.android.net.PrivateTicket;

import java.util.Iterator;
import java.util.LinkedList;

public class ShareRequest {

    public static final String SOURCE_MAP = "map";
    public static final String SOURCE_URL = "url";
    public static final String SOURCE_RE = "re";
    public static final String SOURCE_INTENT = "int";
    public static final String SOURCE_NFC = "nfc";
    public static final String SOURCE_CALENDAR = "cal";
    public static final String SOURCE_CONTACT_EMAIL = "cte";
    public static final String SOURCE_CONTACT_SMS = "cts";
    public static final String SOURCE_CONTACT_APP = "cta";
    public static final String SOURCE_API = "api";
    public static final String SOURCE_SHORTCUT = "shortcut";
    public static final String SOURCE_FAV_VR = "fav_vr";
    public static final String SOURCE_NEW_VR = "new_vr";
    public static final String SOURCE_NEW = "new";
    public static final String SOURCE_FAV = "fav";
    public static final String SOURCE_HST = "hst";
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, the upper bound applied to a duration read from a
     * ticket.
     */
    public static final int MAX_DURATION_MS = 4 * 60 * 60 * 1000; // 4 hours


    public ShareRequest() {
        // Initialize members
        invites = new ObservableList<>(new LinkedList<Recipient>());
        destination   = null;
        message       = null;
        duration      = -1;
        mode          = ShareMode.New;
        ticket        = null;
        ticketName    = null;
    }
    /**
     * trackName becomes ticketName, which createTicket sets as the new ticket's token when it is
     * not empty.
     */
    public ShareRequest(Ticket ticket, ShareMode mode, String trackName) {
        // Initialize members
        invites = new ObservableList<>(new LinkedList<Recipient>());
        destination   = null;
        message       = null;
        duration      = -1;
        this.mode     = ShareMode.New;
        this.ticket   = null;
        ticketName  = null;

        // Determine share mode and ticket to work with, if any
        this.mode   = mode;
        this.ticket = ticket;
        ticketName  = trackName;

        // Initialize sharing parameters from ticket, if needed
        if (ticket != null) {
            // Every mode except Incoming counts as new for the Recipient built from each invite,
            // and Modify is flagged separately.
            boolean newMode = (ShareMode.Incoming != mode);
            boolean modifyMode = (ShareMode.Modify == mode);

            // Initialize invitations
            Iterator<Invite> i = PhoneUtil.iterable(ticket.getInvites()).iterator();
            while (i.hasNext()) {
                Invite invite = i.next();
                Recipient recipient = new Recipient(newMode, invite, modifyMode);
                // In modes other than Incoming and Modify, an invite whose recipient has no usable
                // identifier is dropped. Incoming and Modify keep every invite.
                if (newMode && !modifyMode && !recipient.hasUsableIdentifier()) {
                    continue;
                }

                addInvite(recipient);
            }

            // Initialize destination, if needed
            GPlace place = ticket.getDestination();
            // A place without coordinates leaves destination null instead of creating a
            // Destination whose coordinates would stay NaN.
            if ((null != place) && place.hasLocation()) {
                destination = new Destination(place);
            }
            String ticketMessage = ticket.getMessage();
            if (!PhoneUtil.isEmpty(ticketMessage)) {
                message = ticketMessage;
            }

            // Initialize duration
            if (ShareMode.Modify != mode) {
                int       msec   = ticket.getDuration();
                if (msec < 0) {
                    // A negative stored duration is worked out from the time window instead. For
                    // example, start 1,000 and expire 7,201,000 give 7,200,000 ms, which passes
                    // the 14,400,000 cap unchanged, while a five-hour window would be cut to four
                    // hours.
                    long now = ticket.getStartTime();
                    long due = ticket.getExpireTime();
                    msec = (int) (due - now);
                }
                if (msec > MAX_DURATION_MS) {
                    msec = MAX_DURATION_MS;
                }
                // A result that is still below zero, such as an expire time before the start,
                // leaves duration at -1.
                if (msec >= 0) {
                    duration = msec;
                }
            }
        }
    }

    // Invitations
    public void addInvite(final Recipient r) {
        invites.add(r);
    }
    /**
     * This returns false for recipients created from an invite. Otherwise it returns true only if
     * r was found and removed, and that removal notifies the list's observers.
     */
    public boolean removeInvite(Recipient r) {
        boolean modified = false;
        // Recipients that already exist stay in the list
        if (invites != null && !r.isFromInvite()){
            modified = invites.remove(r);
        }
        return modified;
    }
    public Recipient findInvite(Recipient c) {
        // Returns the first listed recipient that isSameRecipient reports as matching c, or null
        // if there is none.
        Iterator<Recipient> i = invites.iterator();
        while (i.hasNext()) {
            Recipient cmp = i.next();
            if (c.isSameRecipient(cmp)) {
                return cmp;
            }
        }
        return null;
    }
    public Recipient findInviteByType(int type) {
        Iterator<Recipient> i = invites.iterator();
        while (i.hasNext()) {
            Recipient candidate = i.next();
            if (type == candidate.getType()) {
                return candidate;
            }
        }
        return null;
    }

    public void loadAvatar(Photo avatar) {
        boolean loaded = false;
        Iterator<Recipient> i = PhoneUtil.toIterable(invites).iterator();
        while (i.hasNext()) {
            Recipient r = i.next();
            // The loop stops at the first recipient that binds its photo. When none does, the
            // placeholder drawable is shown.
            loaded = r.bindPhoto(avatar, false);
            if (loaded) {
                break;
            }
        }
        if (!loaded) {
            avatar.setImage(R.drawable.briroto_avatar_placeholder);
        }
    }
    public HtmlBuilder buildInviteLabel() {
        HtmlBuilder sb = new HtmlBuilder();
        for (Recipient invite : PhoneUtil.toIterable(invites)) {
            if (sb.length() > 0) {
                sb.appendText(", ");
            }
            // Recipients of type 7 are wrapped in a colour span, and labels are separated by ", "
            // once the builder holds any text.
            boolean highlight = (7 == invite.getType());
            if (highlight) {
                sb.openColor(Color.rgb(0x68, 0xA9, 0xEA));
            }
            sb.appendText(invite.getLabel(true));
            if (highlight) {
                sb.closeColor();
            }
        }
        return sb;
    }
    public Ticket getTicket() {
        return ticket;
    }

    // Backend objects
    public Ticket createTicket() {
        // Create ticket with all options set
        GPlace place = (destination != null) ? destination.toPlace() : null;
        // The result is cast to PrivateTicket so that a token and a name can be set on it.
        // Duration -1 and a null message or place are passed through as they are.
        PrivateTicket ticket = (PrivateTicket)BrirotoFactory.createInviteTicket(duration, message, place);
        if (!PhoneUtil.isEmpty(ticketName)) {
            ticket.setToken(ticketName);
        }

        // Copy the name of the original ticket, if any
        if (this.ticket != null) {
            // The original ticket is cast the same way so that its name carries over to the new
            // ticket.
            ticket.setName(((PrivateTicket)this.ticket).getName());
        }

        // Add distinct invites to ticket
        for (Recipient recipient : PhoneUtil.toIterable(invites)) {
            // Recipients whose createInvite returns null are left out.
            Invite invite = recipient.createInvite();
            if (invite != null) {
                ticket.addInvite(invite);
            }
        }

        // Return result
        return ticket;
    }
    public boolean updateTicket(PrivateTicket ticket) {
        // Update option set of ticket
        boolean updated = (ticket != null);
        if (updated) {
            // Update invitations
            ticket.clearEvents();
            for (Recipient invite : PhoneUtil.toIterable(invites)) {
                if (!invite.isFromInvite()) {
                    boolean allow = (null != invite.createInvite());
                    if (allow) {
                        ticket.addInvite(invite.createInvite());
                    }
                }
            }

            // Synchronize local options with ticket
            if (-1 != duration) {
                ticket.setDuration(duration);
            }

            // Message
            boolean notifyMessage = false;
            // An emptied local message does not clear the ticket's message. It only raises the
            // message flag that is passed to setFlags.
            if (!PhoneUtil.isEqual(message, ticket.getMessage())) {
                if (PhoneUtil.isEmpty(message)) {
                    notifyMessage = true;
                } else {
                    ticket.setMessage(message);
                }
            }

            boolean notifyDestination = false;
            boolean hasTicketDestination = (null != ticket.getDestination());
            boolean hasOwnDestination = ((null != destination) && destination.hasLocation());
            // There are four destination cases. If only the ticket has one, the destination flag
            // is raised. If only this request has one, it is set on the ticket. If both have one,
            // it is replaced when the name, latitude or longitude differs. If neither has one,
            // nothing changes.
            if ((hasTicketDestination) && (!hasOwnDestination)) {
                notifyDestination = true;
            } else if ((!hasTicketDestination) && (hasOwnDestination)) {
                ticket.setPlace(destination.toPlace());
            } else if ((hasTicketDestination) && (hasOwnDestination)) {
                if (!PhoneUtil.isEqual(ticket.getDestination().getName(), destination.getName()) || (ticket.getDestination().getLatitude() != destination.latitude) || (ticket.getDestination().getLongitude() != destination.longitude)) {
                    ticket.setPlace(destination.toPlace());
                }
            }
            if (notifyMessage || notifyDestination) {
                ticket.setFlags(notifyMessage, notifyDestination);
            }
        }

        // Return result
        return updated;
    }
    /**
     * Uses the same comparisons as updateTicket, but adds invites without clearing first and sends
     * duration, message and place together in one addPlace call.
     */
    public boolean writeTo(Ticket ticket) {
        // Update option set of ticket
        boolean updated = (ticket != null);
        if (updated) {
            // Add distinct invites to ticket
            boolean edited = false;
            for (Recipient invite : PhoneUtil.toIterable(invites)) {
                if (!invite.isFromInvite()) {
                    boolean allowed = (null != invite.createInvite());
                    if (allowed) {
                        edited = true;
                        ticket.addInvite(invite.createInvite());
                    }
                }
            }

            // Update message, without clearing a given message
            String msg = null;
            boolean hasMsgChanged = false;
            // For example, a null message and a ticket message of "Hi" differ. The local message
            // is empty, so msg stays null and hasMsgChanged becomes true.
            if (!PhoneUtil.isEqual(message, ticket.getMessage())) {
                if (PhoneUtil.isEmpty(message)) {
                    hasMsgChanged = true;
                } else {
                    msg = message;
                }
            }

            // Update destination
            GPlace place = null;
            boolean hasDestChanged = false;
            boolean hasTicketDestination = (null != ticket.getDestination());
            boolean hasOwnDestination = ((null != destination) && destination.hasLocation());
            if ((hasTicketDestination) && (!hasOwnDestination)) {
                hasDestChanged = true;
            } else if ((!hasTicketDestination) && (hasOwnDestination)) {
                place = destination.toPlace();
            } else if ((hasTicketDestination) && (hasOwnDestination)) {
                if (!PhoneUtil.isEqual(ticket.getDestination().getName(), destination.getName()) || (ticket.getDestination().getLatitude() != destination.latitude) || (ticket.getDestination().getLongitude() != destination.longitude)) {
                    place = destination.toPlace();
                }
            }

            // Synchronize local options with ticket
            if (edited || (-1 != duration) || (null != place) || (null != msg)) {
                ticket.addPlace(duration, msg, place);
            }

            // Update the message and destination if necessary
            if (hasMsgChanged || hasDestChanged) {
                ticket.setFlags(hasMsgChanged, hasDestChanged);
            }
        }

        // Return result
        return updated;
    }

    // MEMBERS

    public ObservableList<Recipient> invites;
    public Destination     destination;
    public String          message;
    public int             duration;
    public ShareMode       mode;
    public Ticket    ticket;
    public String          ticketName;
}
