package com.briroto.android.net;

import com.briroto.android.core.GCommon;

import java.util.Hashtable;

class LruObjectStore implements ObjectStore
{
    public LruObjectStore(int trimSize, int capacity)
    {
        _trimSize = trimSize;
        _capacity = capacity;
        _entries  = new Hashtable<String, CacheEntry>(_capacity + 1);
        _recency  = new DefaultNodeList<String>();
    }

    @Override
    public GCommon getObject(String key)
    {
        GCommon result = null;
        CacheEntry entry = findEntry(key);
        if (entry != null)
        {
            _recency.addNode(entry.node);
            entry.node = _recency.pushFront(key);
            result = entry.value;
        }
        return result;
    }

    @Override
    public void putObject(String key, GCommon obj)
    {
        CacheEntry entry = findEntry(key);
        if (entry == null)
        {
            entry = new DefaultCacheEntry();
            entry.value = obj;
            entry.node = _recency.pushFront(key);
            _entries.put(key, entry);
            trim();
        }
        else
        {
            entry.value = obj;
            _recency.addNode(entry.node);
            entry.node = _recency.pushFront(key);
        }
    }

    @Override
    public void onLowMemory()
    {
        _entries.clear();
        _recency.removeAll();
    }

    private CacheEntry findEntry(String key)
    {
        return _entries.get(key);
    }

    private void trim()
    {
        if (_recency.size() < _capacity)
        {
            return;
        }

        // Drop the least recently used entries until the trim size is reached.
        while (_recency.size() > _trimSize)
        {
            ListNode<String> node = _recency.getTail();
            String key = node.getValue();
            _entries.remove(key);
            _recency.addNode(node);
        }
    }

    private int                         _trimSize;
    private int                         _capacity;
    private Hashtable<String, CacheEntry> _entries;
    private LinkedQueue<String>      _recency;
}
