package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.VectorArray;

class MessageHistory implements PlaceStore
{
    public MessageHistory()
    {
        _store = new PersistentStore();
    }

    //=====================
    // PlaceStore Methods
    //=====================

    @Override
    public void loadFrom(PlatformContext context, String id)
    {
        // Initialize connection to store.
        _context= context;
        _id     = id;
        _store.open(_context, _id, null, PhoneUtil.text("messages_v2"));
    }

    @Override
    public void addItem(BrirotoClient item)
    {
        _session = (Session)item;
    }

    @Override
    public void stop()
    {
        if (_messages != null)
        {
            save();
        }
        _store.stop();
        _session = null;
    }

    @Override
    public void setActive(boolean active)
    {
        if ((!active) && (_messages != null))
        {
            save();
        }
    }

    @Override
    public GArray<String> getNames()
    {
        if (_messages == null)
        {
            loadMessages();
        }
        return _messages;
    }

    @Override
    public void addMessage(String message)
    {
        if (!PhoneUtil.isEmpty(message))
        {
            if (_messages == null)
            {
                loadMessages();
            }

            if (!moveToFront(message))
            {
                // Add it
                _messages.insertElementAt(message, 0);
            }
        }
    }

    @Override
    public boolean containsName(String message)
    {
        if (!PhoneUtil.isEmpty(message))
        {
            if (_messages == null)
            {
                loadMessages();
            }

            // Scan list, looking for a match
            int count = _messages.length();
            for (int ii = 0; ii < count; ii++)
            {
                // Is this our message?
                String test = _messages.elementAt(ii);
                if (test.equals(message))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void removeAt(int index)
    {
        if (_messages == null)
        {
            loadMessages();
        }
        if (index < _messages.length())
        {
            _messages.removeElementAt(index);
        }
    }

    //=========================
    // Public Methods
    //=========================

    public boolean moveToFront(String message)
    {
        // Scan list, looking for a match
        int count = _messages.length();
        for (int ii = 0; ii < count; ii++)
        {
            // Is this our message?
            String test = _messages.elementAt(ii);
            if (test.equals(message))
            {
                if (ii != 0)
                {
                    // if already at top, no reason to modify
                    _messages.removeElementAt(ii);
                    _messages.insertElementAt(test, 0);
                }
                return true;
            }
        }

        return false;
    }

    //=========================
    // Private Methods
    //=========================

    private void loadMessages()
    {
        _messages = new VectorArray<String>();

        // If it doesn't exist yet, then we are done. No saved messages have occurred.
        ValueMap json = _store.load();
        if (json != null)
        {
            // Clear any existing entries
            _messages.removeAllElements();

            // Load it up now!
            ValueMap array = json.getMapByKey(PhoneUtil.text("msgs"));
            if (array != null)
            {
                int count = array.size();
                for (int ii = 0; ii < count; ii++)
                {
                    _messages.addElement(array.getString(ii));
                }
            }
        }
    }

    // Saves at most 128 messages.
    @Override
    public void save()
    {
        ValueMap json = new JsonValue(2);
        int count = _messages.length();
        if (count > 128)
        {
            count = 128;
        }
        ValueMap array = new JsonValue(1);
        for (int ii = 0; ii < count; ii++)
        {
            String elem = _messages.elementAt(ii);
            array.clearKey(elem);
        }
        json.putMap(PhoneUtil.text("msgs"), array);
        _store.save(json);
    }

    private PlatformContext             _context;               // Platform interfaces
    private String                      _id;                    // Store identifier
    private PersistentStore             _store;                 // JSON storage
    private VectorArray<String>         _messages;
    private Session                     _session;               // Session reference
}
