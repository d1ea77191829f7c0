/*
 * Wraps another List and tells Observable observers about each call that changes its contents,
 * while every read goes straight to the wrapped list. Each mutator checks the wrapped list's
 * result (the returned boolean, a size change, or a non-null old element) and then calls
 * setChanged before notifyObservers, because Observable delivers nothing unless the changed flag
 * is set. notifyObservers passes no argument, so observers must read the list again to see what
 * changed.
 */
package com.briroto.android.kit.send;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class ObservableList<E> extends Observable implements List<E> {

    /**
     * The backing list given to the constructor is used directly and not copied, so changes made
     * to it elsewhere show up here without notifying observers.
     */
    private List<E> list;


//=======================================================================================
// MEMBER FUNCTIONS
//=======================================================================================
    public ObservableList(List<E> base) {
        list = base;
    }

    @Override
    public boolean add(E instance) {
        boolean isDirty = list.add(instance);
        if(isDirty) {
            setChanged();
            notifyObservers();
        }
        return isDirty;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // This returns true only when at least one element was added, so adding an empty
        // collection sends no notification.
        boolean isDirty = list.addAll(collection);
        if(isDirty) {
            setChanged();
            notifyObservers();
        }
        return isDirty;
    }

    @Override
    public void clear() {
        // An already empty list is skipped, so clear never notifies when nothing was removed.
        if(! isEmpty()) {
            list.clear();
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public boolean contains(Object obj)  {
        return list.contains(obj);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return list.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        // Removals made through this iterator, the list iterators or subList go straight to the
        // backing list and send no notification.
        return list.iterator();
    }

    @Override
    public boolean remove(Object obj) {
        boolean isDirty = list.remove(obj);
        if(isDirty) {
            setChanged();
            notifyObservers();
        }
        return isDirty;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean isDirty = list.removeAll(collection);
        if(isDirty) {
            setChanged();
            notifyObservers();
        }
        return isDirty;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean isDirty = list.retainAll(collection);
        if(isDirty) {
            setChanged();
            notifyObservers();
        }
        return isDirty;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return list.toArray(array);
    }

    @Override
    public void add(int location, E instance) {
        // List.add(int, E) returns nothing, so the size before and after is compared to decide
        // whether to notify. An out-of-range index throws from the backing list before any
        // notification is sent.
        int initialSize = list.size();
        list.add(location, instance);
        if(list.size() > initialSize) {
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        boolean isDirty = list.addAll(location, collection);
        if(isDirty) {
            setChanged();
            notifyObservers();
        }
        return isDirty;
    }

    @Override
    public E get(int location) {
        return list.get(location);
    }

    @Override
    public int indexOf(Object obj)  {
        return list.indexOf(obj);
    }

    @Override
    public int lastIndexOf(Object obj) {
        return list.lastIndexOf(obj);
    }

    @Override
    public ListIterator<E> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int location) {
        return list.listIterator(location);
    }

    @Override
    public E remove(int location) {
        E result = list.remove(location);
        if(result != null) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public E set(int location, E instance) {
        E result = list.set(location, instance);
        if(result != null) {
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public List<E> subList(int location1, int location2) {
        return list.subList(location1, location2);
    }
}
