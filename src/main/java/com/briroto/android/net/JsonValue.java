package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.VectorArray;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * A JSON value: an array, an object (keys keep their insertion order), a double, a long, a
 * boolean, a string or null.
 *
 * Type codes, as getType() returns them: 1 array, 2 object, 4 double, 8 long, 16 boolean,
 * 32 string, 64 null.  Reading a missing key or index, or a value of another kind, gives 0,
 * false or null.
 */
public class JsonValue implements ValueMap
{
    public static final int TYPE_ARRAY   = 1;
    public static final int TYPE_MAP     = 2;
    public static final int TYPE_DOUBLE  = 4;
    public static final int TYPE_LONG    = 8;
    public static final int TYPE_BOOLEAN = 16;
    public static final int TYPE_STRING  = 32;
    public static final int TYPE_NULL    = 64;

    /**
     * A null value.
     */
    public JsonValue()
    {
        m_type = TYPE_NULL;
    }

    /**
     * An empty value of the given type: 1 makes an array, 2 an object.
     */
    public JsonValue(int type)
    {
        m_type = type;
        if (TYPE_ARRAY == type)
        {
            m_array = new VectorArray<ValueMap>();
        }
        else if (TYPE_MAP == type)
        {
            m_map = new LinkedHashMap<String, ValueMap>();
        }
    }

    public JsonValue(boolean value)
    {
        m_type = TYPE_BOOLEAN;
        m_long = value ? 1L : 0L;
    }

    public JsonValue(long value)
    {
        m_type = TYPE_LONG;
        m_long = value;
    }

    public JsonValue(double value)
    {
        m_type = TYPE_DOUBLE;
        m_double = value;
    }

    /**
     * A string value; a null string makes a null value.
     */
    public JsonValue(String value)
    {
        m_type = (null == value) ? TYPE_NULL : TYPE_STRING;
        m_string = value;
    }

    //  Scalars.

    @Override
    public int getType()
    {
        return m_type;
    }

    @Override
    public boolean isArray()
    {
        return TYPE_ARRAY == m_type;
    }

    @Override
    public boolean isMap()
    {
        return TYPE_MAP == m_type;
    }

    @Override
    public boolean isNumber()
    {
        return (TYPE_LONG == m_type) || (TYPE_DOUBLE == m_type);
    }

    @Override
    public boolean isLong()
    {
        return TYPE_LONG == m_type;
    }

    @Override
    public boolean isDouble()
    {
        return TYPE_DOUBLE == m_type;
    }

    @Override
    public boolean isString()
    {
        return TYPE_STRING == m_type;
    }

    @Override
    public boolean isBoolean()
    {
        return TYPE_BOOLEAN == m_type;
    }

    @Override
    public boolean isNull()
    {
        return TYPE_NULL == m_type;
    }

    public boolean getBoolean()
    {
        return (TYPE_BOOLEAN == m_type || TYPE_LONG == m_type) ? (0L != m_long) : false;
    }

    @Override
    public long getLong()
    {
        switch (m_type)
        {
        case TYPE_LONG:
        case TYPE_BOOLEAN:
            return m_long;
        case TYPE_DOUBLE:
            return (long)m_double;
        default:
            return 0L;
        }
    }

    @Override
    public double getDouble()
    {
        switch (m_type)
        {
        case TYPE_DOUBLE:
            return m_double;
        case TYPE_LONG:
            return (double)m_long;
        default:
            return 0.0;
        }
    }

    @Override
    public String getString()
    {
        return (TYPE_STRING == m_type) ? m_string : null;
    }

    @Override
    public void set(boolean value)
    {
        setScalar(TYPE_BOOLEAN);
        m_long = value ? 1L : 0L;
    }

    @Override
    public void setBooleanValue(boolean value)
    {
        set(value);
    }

    @Override
    public void set(long value)
    {
        setScalar(TYPE_LONG);
        m_long = value;
    }

    @Override
    public void setLongValue(long value)
    {
        set(value);
    }

    @Override
    public void setDouble(double value)
    {
        setScalar(TYPE_DOUBLE);
        m_double = value;
    }

    //  Objects.

    @Override
    public int size()
    {
        if (null != m_array)
        {
            return m_array.size();
        }
        if (null != m_map)
        {
            return m_map.size();
        }
        return 0;
    }

    @Override
    public boolean hasKey(String key)
    {
        return (null != m_map) && m_map.containsKey(key);
    }

    /**
     * True when the key is missing or holds null.
     */
    @Override
    public boolean isNullKey(String key)
    {
        ValueMap value = getMapByKey(key);
        return (null == value) || value.isNull();
    }

    @Override
    public Enumeration<String> getKeys()
    {
        return (null == m_map) ? Collections.<String>emptyEnumeration() : Collections.enumeration(m_map.keySet());
    }

    @Override
    public ValueMap getMapByKey(String key)
    {
        return ((null == m_map) || (null == key)) ? null : m_map.get(key);
    }

    @Override
    public long getLong(String key)
    {
        ValueMap value = getMapByKey(key);
        return (null == value) ? 0L : value.getLong();
    }

    @Override
    public double getDouble(String key)
    {
        ValueMap value = getMapByKey(key);
        return (null == value) ? 0.0 : value.getDouble();
    }

    @Override
    public String getString(String key)
    {
        ValueMap value = getMapByKey(key);
        return (null == value) ? null : value.getString();
    }

    @Override
    public void put(String key, double value)
    {
        putMap(key, new JsonValue(value));
    }

    @Override
    public void put(String key, long value)
    {
        putMap(key, new JsonValue(value));
    }

    @Override
    public void put(String key, boolean value)
    {
        putMap(key, new JsonValue(value));
    }

    @Override
    public void put(String key, String str)
    {
        putMap(key, new JsonValue(str));
    }

    @Override
    public void putNull(String key)
    {
        putMap(key, new JsonValue());
    }

    /**
     * Stores the value under the key; a null value is stored as JSON null.  Does nothing unless
     * this value is an object.
     */
    @Override
    public void putMap(String key, ValueMap map)
    {
        if ((null != m_map) && (null != key))
        {
            m_map.put(key, (null == map) ? new JsonValue() : map);
        }
    }

    @Override
    public void removeKey(String key)
    {
        if (null != m_map)
        {
            m_map.remove(key);
        }
    }

    @Override
    public void remove(String key)
    {
        removeKey(key);
    }

    //  Arrays.

    @Override
    public ValueMap getMapAt(int index)
    {
        return ((null == m_array) || (index < 0) || (index >= m_array.size())) ? null : m_array.elementAt(index);
    }

    @Override
    public long getLong(int index)
    {
        ValueMap value = getMapAt(index);
        return (null == value) ? 0L : value.getLong();
    }

    @Override
    public double getDouble(int index)
    {
        ValueMap value = getMapAt(index);
        return (null == value) ? 0.0 : value.getDouble();
    }

    @Override
    public String getString(int index)
    {
        ValueMap value = getMapAt(index);
        return (null == value) ? null : value.getString();
    }

    @Override
    public boolean getBooleanAt(int index)
    {
        ValueMap value = getMapAt(index);
        return (value instanceof JsonValue) && ((JsonValue)value).getBoolean();
    }

    /**
     * Adds the value at the end; a null value is added as JSON null.  Does nothing unless this
     * value is an array.
     */
    @Override
    public void appendMap(ValueMap value)
    {
        if (null != m_array)
        {
            m_array.addElement((null == value) ? new JsonValue() : value);
        }
    }

    @Override
    public void appendValue(ValueMap value)
    {
        appendMap(value);
    }

    @Override
    public void appendDouble(double value)
    {
        appendMap(new JsonValue(value));
    }

    /**
     * Adds a string at the end of the array (the callers build string arrays with it).
     */
    @Override
    public void clearKey(String value)
    {
        appendMap(new JsonValue(value));
    }

    @Override
    public void insertMapAt(int index, ValueMap map)
    {
        if ((null != m_array) && (index >= 0) && (index <= m_array.size()))
        {
            m_array.insertElementAt((null == map) ? new JsonValue() : map, index);
        }
    }

    /**
     * Replaces the value at the index; an index at the end appends.
     */
    @Override
    public void putMapAt(int index, ValueMap map)
    {
        if ((null == m_array) || (index < 0) || (index > m_array.size()))
        {
            return;
        }
        ValueMap value = (null == map) ? new JsonValue() : map;
        if (index == m_array.size())
        {
            m_array.addElement(value);
        }
        else
        {
            m_array.setElementAt(value, index);
        }
    }

    @Override
    public void putLongAt(int index, long value)
    {
        putMapAt(index, new JsonValue(value));
    }

    @Override
    public void putStringAt(int index, String value)
    {
        putMapAt(index, new JsonValue(value));
    }

    @Override
    public void putDoubleAt(int index, double value)
    {
        putMapAt(index, new JsonValue(value));
    }

    @Override
    public void put(int index, boolean value)
    {
        putMapAt(index, new JsonValue(value));
    }

    @Override
    public void remove(int index)
    {
        removeAt(index);
    }

    @Override
    public void removeAt(int index)
    {
        if ((null != m_array) && (index >= 0) && (index < m_array.size()))
        {
            m_array.removeElementAt(index);
        }
    }

    @Override
    public void clearArray()
    {
        if (null != m_array)
        {
            m_array.removeAllElements();
        }
    }

    /**
     * Turns this value into a scalar of the given type.
     */
    private void setScalar(int type)
    {
        m_type = type;
        m_array = null;
        m_map = null;
        m_string = null;
    }

    private int m_type;
    private long m_long;
    private double m_double;
    private String m_string;
    private VectorArray<ValueMap> m_array;
    private LinkedHashMap<String, ValueMap> m_map;
}
