package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * Interface for objects that send events and hold listeners which receive them.
 */
public interface GObservable extends EventListener {
    /**
     * Attaches a listener to this observable.
     *
     * @param listener the listener to add
     * @return true if the listener was added successfully, false otherwise
     */
    boolean addListener(EventListener listener);

    /**
     * Removes a listener from this observable.
     *
     * @param listener the listener to remove
     * @return true if the listener was successfully removed, false otherwise
     */
    boolean removeListener(EventListener listener);

    /**
     * Removes all listeners from this observable.
     *
     * @return true if any listeners were removed
     */
    boolean removeAllListeners();

    /**
     * Returns all the {@link EventListener}s that were added to this observable.
     *
     * @return array containing the listeners
     */
    GArray<EventListener> getListeners();

    /**
     * Attaches another observable to this observable.
     *
     * @param sink the observable to attach
     */
    void attach(GObservable sink);

    /**
     * Stores a value under a key.
     *
     * @param key the key for the value
     * @param value the object to assign
     */
    void setValue(long key, Object value);

    /**
     * Removes the object currently stored with the supplied key.
     *
     * @param key the key of the value to remove
     */
    void removeValue(long key);

    /**
     * Gets the value stored with the supplied key.
     *
     * @param key the key to retrieve
     * @return the object associated with the supplied key
     */
    Object getValue(long key);

    /**
     * Determines whether a value is stored with the supplied key.
     *
     * @param key the key to check
     * @return true if this observable contains a value for the given key, false otherwise
     */
    boolean containsKey(long key);

    /**
     * Returns an enumeration of all the keys.
     *
     * @return the enumeration of keys
     */
    Enumeration<Long> getKeys();
}
