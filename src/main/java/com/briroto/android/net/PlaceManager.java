package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.VectorArray;

/**
 * The session's recent places, most recent first, kept in the "places_v2" store; a place already
 * listed moves to the front instead of being added twice.
 */
class PlaceManager implements PlaceList
{
    public PlaceManager()
    {
        _store = new PersistentStore();
    }

    //=====================
    // PlaceList Methods
    //=====================

    @Override
    public void loadFrom(PlatformContext context, String id)
    {
        _store.open(context, id, null, PhoneUtil.text("places_v2"));
    }

    @Override
    public void addItem(BrirotoClient item)
    {
        _session = (Session)item;
    }

    @Override
    public void stop()
    {
        if (_places != null)
        {
            save();
        }
        _store.stop();
        _session = null;
    }

    @Override
    public void setActive(boolean active)
    {
        if ((!active) && (_places != null))
        {
            save();
        }
    }

    @Override
    public GArray<GPlace> getPlaces()
    {
        if (_places == null)
        {
            loadPlaces();
        }
        return _places;
    }

    @Override
    public void addPlace(GPlace place)
    {
        if ((null == place) || !place.hasLocation())
        {
            return;
        }
        if (_places == null)
        {
            loadPlaces();
        }
        int index = indexOf(place);
        if (index >= 0)
        {
            _places.removeElementAt(index);
        }
        _places.insertElementAt(place, 0);
    }

    @Override
    public boolean containsPlace(GPlace place)
    {
        if (_places == null)
        {
            loadPlaces();
        }
        return indexOf(place) >= 0;
    }

    @Override
    public void removeAt(int index)
    {
        if (_places == null)
        {
            loadPlaces();
        }
        if ((index >= 0) && (index < _places.length()))
        {
            _places.removeElementAt(index);
        }
    }

    /**
     * Saves at most 32 places.
     */
    @Override
    public void save()
    {
        if (_places == null)
        {
            return;
        }
        ValueMap json = new JsonValue(2);
        ValueMap array = new JsonValue(1);
        int count = Math.min(_places.length(), 32);
        for (int ii = 0; ii < count; ii++)
        {
            GPlace place = _places.elementAt(ii);
            ValueMap item = new JsonValue(2);
            new PlaceImpl(place.getLatitude(), place.getLongitude(), place.getName()).onResult(item, 0);
            array.appendMap(item);
        }
        json.putMap(PhoneUtil.text("places"), array);
        _store.save(json);
    }

    //=========================
    // Private Methods
    //=========================

    private int indexOf(GPlace place)
    {
        if (null == place)
        {
            return -1;
        }
        int count = _places.length();
        for (int ii = 0; ii < count; ii++)
        {
            if (place.isEqual(_places.elementAt(ii)))
            {
                return ii;
            }
        }
        return -1;
    }

    private void loadPlaces()
    {
        _places = new VectorArray<GPlace>();
        ValueMap json = _store.load();
        if (json != null)
        {
            ValueMap array = json.getMapByKey(PhoneUtil.text("places"));
            if (array != null)
            {
                int count = array.size();
                for (int ii = 0; ii < count; ii++)
                {
                    PlaceImpl place = new PlaceImpl();
                    place.onError(array.getMapAt(ii));
                    _places.addElement(place);
                }
            }
        }
    }

    private PersistentStore             _store;                 // JSON storage
    private VectorArray<GPlace>         _places;                // Recent places
    private Session                     _session;               // Session reference
}
