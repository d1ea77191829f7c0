/*
 * A generic queue built from ListNode<T> links. pushBack and pushFront wrap a value and return its
 * node. Head, tail, size, removal by value and several bulk-clearing calls complete it.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;

interface LinkedQueue<T> extends GCommon
{
    void addNode(ListNode<T> node);
    ListNode<T> getHead();
    ListNode<T> getTail();

    void clearAll();
    void compact();
    void removeAll();

    ListNode<T> pushBack(T value);
    ListNode<T> pushFront(T value);
    boolean remove(T value);
    int size();
}
