package com.briroto.android.net;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * Reference counts per object; an object is held while its count is above 0, and keys() lists
 * the held objects in the order they were first counted.
 */
class RefCounter<T>
{
    /**
     * @return  the new count
     */
    public int increment(T key)
    {
        Integer count = m_counts.get(key);
        int value = (null == count) ? 1 : (count.intValue() + 1);
        m_counts.put(key, Integer.valueOf(value));
        return value;
    }

    /**
     * Drops one reference; the object is released when its count reaches 0.
     *
     * @return  the new count, or -1 when the object was not held
     */
    public int decrement(T key)
    {
        Integer count = m_counts.get(key);
        if (null == count)
        {
            return -1;
        }
        int value = count.intValue() - 1;
        if (value <= 0)
        {
            m_counts.remove(key);
            value = 0;
        }
        else
        {
            m_counts.put(key, Integer.valueOf(value));
        }
        return value;
    }

    /**
     * @return  the current count, 0 when the object is not held
     */
    public int count(T key)
    {
        Integer count = m_counts.get(key);
        return (null == count) ? 0 : count.intValue();
    }

    public Enumeration<T> keys()
    {
        return Collections.enumeration(m_counts.keySet());
    }

    public void clear()
    {
        m_counts.clear();
    }

    private final LinkedHashMap<T, Integer> m_counts = new LinkedHashMap<T, Integer>();
}
