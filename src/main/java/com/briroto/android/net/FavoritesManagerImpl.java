package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.EventListener;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;

/**
 * Manages the list of favorite tickets and persists it.
 */
class FavoritesManagerImpl implements FavoritesManager
{
    /**
     * Binds the store to this account; nothing is read until the first call that needs the list,
     * which loads it lazily.
     */
    @Override
    public void init(PlatformContext hal, String accountId)
    {
        m_storage = hal;
        m_storageKey = accountId;

        m_favoritesStore.open(m_storage, m_storageKey, null, PhoneUtil.staticString("favorites_v2"));
    }

    @Override
    public void setSession(BrirotoClient session)
    {
        m_session = (Session)session;
    }

    /**
     * Saves only if the list was ever loaded, so a manager that was never used does not overwrite
     * stored data with an empty list.
     */
    @Override
    public void stop()
    {
        //  Flush data to local store.
        if (null != m_favorites)
        {
            save();
        }

        // Runs after save so the final write goes through the store before it stops.
        m_favoritesStore.stop();

        m_session = null;
    }

    @Override
    public void setActive(boolean active)
    {
        //  If we're being deactivated, flush to store.
        if (!active && (null != m_favorites))
        {
            save();
        }
    }

    @Override
    public void setDefaultFavorite(Ticket ticket)
    {
        // Loading first keeps a later lazy load from replacing this ticket with the stored
        // default.
        if (null == m_favorites)
        {
            loadFavorites();
        }

        m_defaultFavorite = ticket;
    }

    @Override
    public Ticket getDefaultFavorite()
    {
        if (null == m_favorites)
        {
            loadFavorites();
        }

        return m_defaultFavorite;
    }

    @Override
    public GArray<Ticket> getFavorites()
    {
        // The returned array is the live list, so callers see later adds, removes and moves.
        if (null == m_favorites)
        {
            loadFavorites();
        }

        return m_favorites;
    }

    @Override
    public void addFavorite(Ticket ticket)
    {
        // A null ticket is ignored and raises no event.
        if (null == ticket)
        {
            return;
        }

        //  Make sure the list of favorites is ready.
        if (null == m_favorites)
        {
            loadFavorites();
        }

        //  Create a copy of the original.
        PrivateTicket original = (PrivateTicket)ticket;
        // The list holds a copy, so later edits to the caller's ticket do not change the stored
        // favorite; the name is set again on the copy explicitly.
        PrivateTicket newTicket = (PrivateTicket)original.getCopy();
        newTicket.setName(original.getName());

        //  Add item to the list.
        m_favorites.insertElementAt(newTicket, 0);

        //  Notify of a change in the set of favorites.
        if (null != m_session)
        {
            onEvent(m_session, EventCodes.FAVORITE_CHANGED, EventCodes.FAVORITE_ADDED, newTicket);
        }
    }

    @Override
    public Ticket findFavorite(Ticket ticket)
    {
        if (null == ticket)
        {
            return null;
        }

        //  Make sure the list of favorites is ready.
        if (null == m_favorites)
        {
            loadFavorites();
        }

        //  Do a full pass over the list.
        int count = m_favorites.length();
        for (int ii=0; ii<count; ++ii)
        {
            Ticket item = m_favorites.elementAt(ii);
            // Matching uses isEqual rather than identity, so a ticket equal to a stored copy finds
            // that copy.
            if (item.isEqual(ticket))
            {
                return item;
            }
        }

        return null;
    }

    @Override
    public boolean hasFavorite(Ticket ticket)
    {
        return (null != findFavorite(ticket));
    }

    @Override
    public void removeFavoriteAt(int index)
    {
        //  Make sure the list of favorites is ready.
        if (null == m_favorites)
        {
            loadFavorites();
        }

        // Only the upper bound is checked; a negative index is passed through to the array.
        if (index < m_favorites.length())
        {
            //  Remove item at specified index.
            Ticket item = m_favorites.elementAt(index);
            m_favorites.removeElementAt(index);

            //  Notify of a change in the set of favorites.
            if (null != m_session)
            {
                onEvent(m_session, EventCodes.FAVORITE_CHANGED, EventCodes.FAVORITE_REMOVED, item);
            }
        }
    }

    @Override
    public void removeFavorite(Ticket ticket)
    {
        if (null == ticket)
        {
            return;
        }

        //  Make sure the list of favorites is ready.
        if (null == m_favorites)
        {
            loadFavorites();
        }

        //  Do a full pass over the list.
        int count = m_favorites.length();
        for (int ii=0; ii<count; ++ii)
        {
            Ticket item = m_favorites.elementAt(ii);
            // Removes only the first equal entry and returns at once, so the loop never reads past
            // the shortened list.
            if (item.isEqual(ticket))
            {
                //  Remove item at specified index.
                m_favorites.removeElementAt(ii);

                //  Notify of a change in the set of favorites.
                if (null != m_session)
                {
                    onEvent(m_session, EventCodes.FAVORITE_CHANGED, EventCodes.FAVORITE_REMOVED, item);
                }
                return;
            }
        }
    }

    @Override
    public void moveFavorite(int fromIndex, int toIndex)
    {
        //  Make sure the list of favorites is ready.
        if (null == m_favorites)
        {
            loadFavorites();
        }

        //  Check to see if the provided indexes are valid.
        int count = m_favorites.length();
        // Out-of-range or identical indexes are a silent no-op with no event. For count 3, moving
        // 0 to 2 gives [b, c, a].
        if ((count < 2) || (fromIndex < 0) || (toIndex < 0) || (fromIndex >= count) || (toIndex >= count) || (fromIndex == toIndex))
        {
            return;
        }

        //  Remove the item, insert it at desired location.
        Ticket item = m_favorites.elementAt(fromIndex);
        m_favorites.removeElementAt(fromIndex);
        m_favorites.insertElementAt(item, toIndex);

        //  Notify of a change in the set of favorites.
        if (null != m_session)
        {
            // The moved ticket is not passed; listeners must read the list again.
            onEvent(m_session, EventCodes.FAVORITE_CHANGED, EventCodes.FAVORITE_MOVED, null);
        }
    }

    private void loadFavorites()
    {
        // The list is non-null from here on even if the store holds nothing, so the lazy load runs
        // at most once.
        m_favorites = new VectorArray<Ticket>();

        //  Load from store and deserialize.
        ValueMap data = m_favoritesStore.load();
        if (null != data)
        {
            //  Deserialize the default favorite.
            ValueMap drEntry = data.getMapByKey(PhoneUtil.staticString("dr"));
            if (null != drEntry)
            {
                // A stored default is a freshly loaded ticket, not one of the objects in the list.
                PrivateTicket defaultFavorite = new TicketImpl(false);
                defaultFavorite.onError(drEntry);
                m_defaultFavorite = defaultFavorite;
            }

            m_favorites.removeAllElements();

            ValueMap entries = data.getMapByKey(PhoneUtil.staticString("favs"));
            if (null != entries)
            {
                //  For each stored entry load a ticket.
                int count = entries.size();
                for (int ii=0; ii<count; ++ii)
                {
                    //  Pull current entry.
                    ValueMap entry = entries.getMapAt(ii);
                    PrivateTicket newFavorite = new TicketImpl(false);
                    newFavorite.onError(entry);
                    m_favorites.addElement(newFavorite);
                }
            }
        }
    }

    /**
     * Writes the default under "dr" and the whole list under "favs", the same keys loadFavorites
     * reads. Callers must load the list first, since it is read without a null check.
     */
    @Override
    public void save()
    {
        //  Serialize to map.
        ValueMap data = new JsonValue(2);

        if (null != m_defaultFavorite)
        {
            //  Save the current default favorite.
            PrivateTicket favorite = (PrivateTicket)m_defaultFavorite;
            JsonValue value = new JsonValue(2);
            favorite.onResult(value, 0);
            data.putMap(PhoneUtil.staticString("dr"), value);

            //  If the default favorite has a place, validate the image url of that place.
            PrivatePlace place = (PrivatePlace)m_defaultFavorite.getDestination();
            if (null != place)
            {
                Destination dest = (Destination)place.getLocation();
                if ((null != dest) && (null != m_session))
                {
                    m_session.getCache().validateUrl(dest, dest.getUrl());
                }
            }
        }

        int count = m_favorites.length();

        ValueMap array = new JsonValue(1);

        //  For each Ticket save relevant data.
        for (int ii=0; ii<count; ++ii)
        {
            PrivateTicket ticket = (PrivateTicket)m_favorites.elementAt(ii);
            JsonValue value = new JsonValue(2);
            ticket.onResult(value, 0);
            array.appendMap(value);
        }

        data.putMap(PhoneUtil.staticString("favs"), array);

        //  Write out the current state.
        m_favoritesStore.save(data);
    }

    @Override
    public boolean addListener(EventListener listener)
    {
        return m_listenerSupport.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return m_listenerSupport.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return m_listenerSupport.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return m_listenerSupport.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient client, int type, int detail, Object info)
    {
        m_listenerSupport.eventsOccurred(PhoneUtil.wrap(this), client, type, detail, info);
    }

    @Override
    public boolean containsKey(long property)
    {
        return m_listenerSupport.hasProperty(property);
    }

    @Override
    public void setValue(long property, Object value)
    {
        m_listenerSupport.setProperty(property, value);
    }

    @Override
    public Object getValue(long property)
    {
        return m_listenerSupport.getProperty(property);
    }

    @Override
    public void removeValue(long property)
    {
        m_listenerSupport.removeProperty(property);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return m_listenerSupport.propertyKeys();
    }

    @Override
    public void attach(GObservable listener)
    {
        m_listenerSupport.copyPropertiesFrom(listener);
    }

    /** Listener support object */
    private EventSink m_listenerSupport;
    /** See init. */
    private PlatformContext m_storage;
    /** See init. */
    private String m_storageKey;
    /** List of favorite tickets, loaded lazily. */
    private VectorArray<Ticket> m_favorites;
    /** Favorite to use for default operations. */
    private Ticket m_defaultFavorite;
    /** Backing store containing favorite data. */
    private PersistentStore m_favoritesStore;
    /** Session used for dispatching events. */
    private Session m_session;

    /**
     * The store and event sink exist from construction, so listener and property calls work before
     * init.
     */
    public FavoritesManagerImpl()
    {
        //  Initialize event object.
        m_favoritesStore = new PersistentStore();
        m_listenerSupport = new EventSink(PhoneUtil.staticString("FavoritesManager"));
    }
}
