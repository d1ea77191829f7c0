/*
 * Holds one member's state: id, nickname and its shared flag, profile image, last location, and a
 * ticket list sorted by TicketStartComparator. updateTicketOrder picks the first sorted ticket as
 * primaryTicket and the first private one as activeTicket. It then refreshes the session's member
 * store and fires events when the primary changes. onResult writes the state under short keys, and
 * onError reads the same keys back, rebuilding tickets through addTicket. Listener and property
 * calls go to an EventSink.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.ImageResource;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.ImageData;
import com.briroto.android.hal.VectorArray;

import java.util.Comparator;
import java.util.Enumeration;

class ParticipantImpl implements Participant {

    private boolean active = false;              ///< Whether membership is active.
    private String userId = null;                ///< User id.
    private String nickname = null;              ///< User nickname.
    private boolean nicknameShared = true;       ///< Whether nickname is shared.
    /**
     * Created once and never reassigned; setNamedImage, copyMember and onError change it in place.
     */
    private Destination profile = new ImageRequest();  ///< User profile.
    private VectorArray<Ticket> tickets = new VectorArray<Ticket>();  ///< List of user tickets.
    private LocationFix location = null;         ///< Last known user position.
    private Comparator<Ticket> ticketOrder = new TicketStartComparator();   ///< Object that does sorting of tickets.
    private PrivateTicket primaryTicket = null;         ///< Highest priority ticket.
    private PrivateTicket activeTicket = null;          ///< Highest priority active ticket.
    private Session session;                     ///< Session pointer.
    /**
     * startSharing adds a hold and stopSharing removes one; the member store is updated only when
     * the count falls to exactly zero, so two starts need two stops.
     */
    private int holdCount = 0;                   ///< Number of holds applied to this object.

    /**
     * Holds both the listener list and the key/value properties exposed below.
     */
    private EventSink listeners = new EventSink(PhoneUtil.staticString("User"));
    
    public ParticipantImpl()
    {
    }

    @Override
    public String getId()
    {
        return userId;
    }

    @Override
    public boolean isMe()
    {
        return active;
    }

    @Override
    public boolean hasTickets()
    {
        return !tickets.isEmpty();
    }

    @Override
    public String getNickname()
    {
        return nickname;
    }

    @Override
    public ImageResource getImage()
    {
        return profile;
    }

    @Override
    public LocationFix getLocation()
    {
        return location;
    }

    @Override
    public Ticket getCurrentTicket()
    {
        return primaryTicket;
    }

    @Override
    public GArray<Ticket> getTickets()
    {
        return tickets;
    }

    @Override
    public Ticket getTicket(long startTime)
    {
        PrivateTicket ticket;

        // Linear scan; the first ticket whose code start time matches is returned, or null if none
        // matches.
        for (int ii = 0, size = tickets.size(); ii < size; ii++)
        {
            ticket = (PrivateTicket) tickets.elementAt(ii);
            if (ticket.getCodeStartTime() == startTime)
            {
                return ticket;
            }
        }
        return null;
    }

    @Override
    public Ticket getTicketByName(String key)
    {
        long startTime = CodeUtil.toLong(key);
        // A key that converts to 0 returns null without searching.
        return ((0L != startTime) ? getTicket(startTime) : null);
    }

    @Override
    public boolean setNamedImage(String nickname, GDrawable drawable)
    {
        // Only members with active set may change these. The method returns true whenever either
        // argument is non-null and a session exists, even if the nickname was unchanged.
        if (!active)
        {
            return false;
        }

        if ((nickname != null) || (drawable != null))
        {
            if (session == null)
            {
                return false;
            }

            if (nickname != null)
            {
                // A new nickname notifies listeners, clears nicknameShared, saves the member store
                // and passes the member to rejectMember; an equal nickname skips all of that.
                if (!PhoneUtil.safeEquals(this.nickname, nickname))
                {
                    setNickname(nickname);
                    Participant member = PhoneUtil.wrapThis(this);
                    onEvent(session, 3, 1, member);

                    nicknameShared = false;
                    
                    MessageStore store = session.getMembers();
                    store.save();

                    store.rejectMember(member);
                }
            }

            if (drawable != null)
            {
                profile.setDrawable((ImageData) drawable);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean submitPending()
    {
        // Only a member without active set that has a session and an active ticket can be removed
        // from pending.
        if (active || (session == null) || (activeTicket == null))
        {
            return false;
        }
        
        session.getMembers().removePending(PhoneUtil.wrapThis(this));
        return true;
    }

    @Override
    public void setVisible(boolean visible)
    {
        active = visible;
    }

    @Override
    public void setTitle(String userId)
    {
        this.userId = userId;
    }

    @Override
    public void setSession(Session session)
    {
        // The session field is assigned only after this branch, so each removeTicket call still
        // sends its event, and any re-sort, through the old session.
        if (session == null)
        {
            profile.setListener(null);
            while (tickets.size() > 0)
            {
                removeTicket((PrivateTicket) tickets.elementAt(0));
            }
        }
        else
        {
            Participant member = PhoneUtil.wrapThis(this);
            // Re-points every ticket's owner to the new session.
            for (int ii = 0, len = tickets.length(); ii < len; ii++)
            {
                ((PrivateTicket) tickets.elementAt(ii)).setOwner(session, member);
            }
        }
        this.session = session;
    }

    @Override
    public Session getSession()
    {
        return session;
    }

    @Override
    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    @Override
    public void setTracking(boolean nicknameShared)
    {
        this.nicknameShared = nicknameShared;
    }

    @Override
    public boolean isActive()
    {
        return nicknameShared;
    }

    @Override
    public Ticket getTicket()
    {
        return activeTicket;
    }

    @Override
    public void addTicket(PrivateTicket ticket)
    {
        tickets.addElement(ticket);
        ticket.setOwner(session, PhoneUtil.wrapThis(this));
        onEvent(session, 3, 4, ticket);
        // Without a session this returns early, so order and primary are left unchanged until
        // updateOrder runs with a session.
        updateTicketOrder();
    }

    @Override
    public void removeTicket(PrivateTicket ticket)
    {
        // The owner is cleared before removal, and a re-sort runs only when the removed ticket was
        // the primary or active one, since removal leaves the rest in sorted order.
        ticket.setOwner(null, null);
        tickets.removeElement(ticket);
        onEvent(session, 3, 8, ticket);

        if ((ticket == primaryTicket) || (ticket == activeTicket))
        {
            updateTicketOrder();
        }
    }

    @Override
    public void addPoint(LocationFix location)
    {
        this.location = location;
    }

    @Override
    public void startSharing()
    {
        holdCount++;
    }

    @Override
    public void stopSharing()
    {
        --holdCount;

        if (0 == holdCount)
        {
            if (session != null)
            {
                session.getMembers().updateMember(PhoneUtil.wrapThis(this));
            }
        }
    }
    
    @Override
    public void copyMember(Participant user, Session session) {
        // Only a nickname change sets bit 1 in changes. An image URL change notifies the profile's
        // own listeners through the passed session, and location is copied without counting as a
        // change. The member event and batch size update therefore need both a nickname and a
        // session on this member.
        int changes = 0;
        
        String nickname = user.getNickname();
        if (!PhoneUtil.isEmpty(nickname)) {
            this.nickname = nickname;
            this.nicknameShared = user.isActive();
            changes |= 1;
        }

        String url = ((Destination) user.getImage()).getUrl();
        if (!PhoneUtil.isEmpty(url)) {
            String oldUrl = this.profile.getUrl();
            // A new URL resets the profile state to 0 so the image is loaded again.
            if (PhoneUtil.isEmpty(oldUrl) || !oldUrl.equals(url)) {
                this.profile.setUrl(url);
                this.profile.setState(0);
                this.profile.onEvent(session, 7, 1, this.profile);
            }
        }
        
        LocationFix location = user.getLocation();
        if (location != null) {
            this.location = location;
        }
        
        if ((0 != changes) && (this.session != null)) {
            this.onEvent(this.session, 3, changes, PhoneUtil.wrapThis(this));
            this.session.getServerPost().setBatchSize(32768);
        }
    }

    @Override
    public boolean sendNote(long ticketId, String text, ValueMap extras)
    {
        // Notes are sent only for members without active set, and only with a session.
        if (active || (session == null))
        {
            return false;
        }
        session.addEvent(userId, ticketId, text, extras);
        return true;
    }

    @Override
    public void updateOrder()
    {
        updateTicketOrder();
    }

    private void updateTicketOrder()
    {
        if (session == null)
        {
            return;
        }

        PrivateTicket oldPrimary = primaryTicket;
        // State-16 tickets sort first, then newer start times; e.g. a state-16 ticket starting at
        // 100 ranks above any other-state ticket starting at 300.
        tickets.sort(ticketOrder);

        primaryTicket = (tickets.size() > 0) ? (PrivateTicket) tickets.elementAt(0) : null;
        activeTicket = null;
        for (int ii = 0, size = tickets.size(); ii < size; ii++)
        {
            PrivateTicket ticket = (PrivateTicket) tickets.elementAt(ii);
            // activeTicket becomes the first private ticket in sorted order, or null if there is
            // none.
            if (ticket.isPrivate())
            {
                activeTicket = ticket;
                break;
            }
        }

        session.getMembers().refresh();
        
        // When the primary switches between two tickets, the old ticket's stats are carried to the
        // new one at the current clock time, and the old ticket loses its listeners; events also
        // fire when a primary appears or disappears.
        if (primaryTicket != oldPrimary)
        {
            if ((null != oldPrimary) && (null != primaryTicket))
            {
                ((TicketList)primaryTicket.getOwnerStats()).setStatusAt((TicketList)oldPrimary.getOwnerStats(), session.getClock().getTime());
                
                // Remove all listeners from the old primary ticket.
                oldPrimary.removeAllListeners();
            }

            onEvent(session, 3, 2, PhoneUtil.wrapThis(this));
            session.onEvent(session, 1, 32768, null);
        }
    }

    @Override
    public void onResult(ValueMap dict, int options)
    {
        if (!PhoneUtil.isEmpty(userId))
        {
            dict.put(PhoneUtil.staticString("ow"), userId);
        }
        if (!PhoneUtil.isEmpty(nickname))
        {
            dict.put(PhoneUtil.staticString("nn"), nickname);
        }

        // Written on every call, unlike the other keys, which are skipped when empty.
        dict.put(PhoneUtil.staticString("nns"), nicknameShared);

        String url = profile.getUrl();
        if (!PhoneUtil.isEmpty(url))
        {
            dict.put(PhoneUtil.staticString("au"), url);
        }

        if (null != location)
        {
            JsonValue tmp = new JsonValue(2);
            ((LocationUpdate)location).onResult(tmp, options);
            dict.putMap(PhoneUtil.staticString("loc"), tmp);
        }

        // Option bit 1 adds private tickets in sorted order, stopping after the first ticket with
        // state 64, which is itself included.
        if ((options & 1) != 0)
        {
            int size = tickets.size();
            ValueMap ticketList = new JsonValue(1);

            for (int ii = 0; ii < size; ii++)
            {
                PrivateTicket ticket = (PrivateTicket) tickets.elementAt(ii);
                if (ticket.isPrivate())
                {
                    JsonValue ticketDict = new JsonValue(2);
                    ticket.onResult(ticketDict, options);
                    ticketList.appendMap(ticketDict);
                    
                    if(ticket.getState() == 64)
                    {
                        break;}
                }
            }

            dict.putMap(PhoneUtil.staticString("tickets"), ticketList);
        }
    }

    @Override
    public void onError(ValueMap dict)
    {
        String value = dict.getString(PhoneUtil.staticString("ow"));
        if (!PhoneUtil.isEmpty(value))
        {
            setTitle(value);
        }

        // Nickname, shared flag and URL are overwritten on every call, while the id is replaced
        // only when the stored value is non-empty.
        nickname = dict.getString(PhoneUtil.staticString("nn"));
        // Any nonzero stored value counts as shared.
        nicknameShared = (0 != dict.getLong(PhoneUtil.staticString("nns")));
        profile.setUrl(dict.getString(PhoneUtil.staticString("au")));

        ValueMap tmpDict = dict.getMapByKey(PhoneUtil.staticString("loc"));
        if (null != tmpDict)
        {
            LocationUpdate point = new LocationRecord();
            point.onError(tmpDict);
            location = point;
        }

        tmpDict = dict.getMapByKey(PhoneUtil.staticString("tickets"));
        if (null != tmpDict)
        {
            int size = tmpDict.size();
            for (int ii = 0; ii < size; ii++)
            {
                ValueMap ticketDict = tmpDict.getMapAt(ii);
                PrivateTicket ticket = new TicketImpl(true);
                ticket.onError(ticketDict);
                // Each restored ticket goes through addTicket, so its owner is set and an event
                // fires; sorting happens only if a session is present.
                addTicket(ticket);
            }
        }
    }

    @Override
    public boolean addListener(EventListener listener)
    {
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return listeners.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return listeners.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient source, int type, int detail, Object value)
    {
        // Listeners receive the wrapped member as the sender.
        listeners.eventsOccurred(PhoneUtil.wrapThis(this), source, type, detail, value);
    }

    @Override
    public boolean containsKey(long key)
    {
        return listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        listeners.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable observable)
    {
        listeners.copyPropertiesFrom(observable);
    }
}
