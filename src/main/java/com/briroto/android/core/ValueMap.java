/*
 * JSON-like value that is a single scalar, an array or a map, with key-based, index-based and
 * no-argument accessors for each shape and is... queries to tell them apart. ObjectFactory creates
 * instances as JsonValue, and AuthReceiver and BrirotoService read fields from parsed JSON with
 * getString and getLong.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * <code>ValueMap</code> holds a single value, an array of values or a map of keys and values.
 */
public interface ValueMap extends GCommon
{
    /**
     * Returns the <code>double</code> value associated with the specified key.
     *
     * @param key
     * @return the <code>double</code> value associated with the specified key
     */
    public double getDouble(String key);

    /**
     * Returns the <code>long</code> value associated with the specified key.
     *
     * @param key
     * @return the <code>long</code> value associated with the specified key
     */
    public long getLong(String key);

    /**
     * Returns the <code>String</code> value associated with the specified key.
     *
     * @param key
     * @return the <code>String</code> value associated with the specified key
     */
    public String getString(String key);

    /**
     * Returns the nested ValueMap stored under the key, the read counterpart of putMap.
     */
    public ValueMap getMapByKey(String key);

    /**
     * Associates the specified numeric value with the specified key.
     *
     * @param key
     * @param value
     */
    public void put(String key, double value);

    /**
     * Associates the specified numeric value with the specified key.
     *
     * @param key
     * @param value
     */
    public void put(String key, long value);

    /**
     * Associates the specified boolean value with the specified key.
     *
     * @param key
     * @param value
     */
    public void put(String key, boolean value);

    /**
     * Associates the specified string value with the specified key.
     *
     * @param key
     * @param str
     */
    public void put(String key, String str);

    /**
     * Associates a <code>null</code> value with the specified key.
     *
     * @param key
     */
    public void putNull(String key);

    /**
     * Associates the specified value with the specified key.
     *
     * @param key
     * @param map
     */
    public void putMap(String key, ValueMap map);

    public void insertMapAt(int index, ValueMap map);

    public void putLongAt(int index, long value);

    public void putMapAt(int index, ValueMap map);

    public void putStringAt(int index, String value);

    public void putDoubleAt(int index, double value);

    public void appendMap(ValueMap value);

    public void appendValue(ValueMap value);

    public void appendDouble(double value);

    public void clearArray();

    public void removeKey(String key);

    /**
     * The set... methods take no key or index, so they change the value of a scalar ValueMap
     * itself rather than an entry inside it.
     */
    public void set(boolean value);

    public void set(long value);

    public void setDouble(double value);

    public void setBooleanValue(boolean value);

    public void setLongValue(long value);

    public void clearKey(String key);

    /**
     * Unlike the other members this one has no public modifier, which changes nothing because
     * interface methods are implicitly public.
     */
    void put(int index, boolean value);

    /**
     * Determines if the value associated with a specified key is <code>null</code>.
     */
    public boolean isNullKey(String key);

    /**
     * Determines whether the specified key exists within this ValueMap.
     */
    public boolean hasKey(String key);

    /**
     * Returns the keys associated with this map.
     *
     * @return the keys associated with this map
     */
    public Enumeration<String> getKeys();

    int size();

    /**
     * The is... queries let a caller check the shape before choosing between the key, index and
     * no-argument getters.
     */
    public boolean isArray();

    public boolean isNumber();

    public boolean isString();

    public boolean isMap();

    public boolean isNull();

    public boolean isBoolean();

    public boolean isLong();

    public boolean isDouble();

    /**
     * Index-based getters address array elements, mirroring the key-based getters used on maps.
     */
    public double getDouble(int index);

    public long getLong(int index);

    public String getString(int index);

    public ValueMap getMapAt(int index);

    public boolean getBooleanAt(int index);

    /**
     * No-argument getters read a scalar ValueMap's own value, the read side of the set... methods.
     */
    public double getDouble();

    public boolean getBoolean();

    public long getLong();

    public String getString();

    public int getType();

    /**
     * AuthReceiver uses remove(String) to drop requester_server from a parsed request before
     * building its reply; remove(int) and removeAt take an index instead.
     */
    public void remove(String key);

    public void remove(int index);

    public void removeAt(int index);
}
