/*
 * One link of a LinkedQueue: it holds a value, reaches its next and previous neighbours, and
 * attaches another node through linkBefore or linkAfter.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;

interface ListNode<T> extends GCommon
{
    ListNode<T> getNext();
    ListNode<T> getPrevious();
    T getValue();
    void setValue(T value);
    void linkBefore(ListNode<T> node);
    void linkAfter(ListNode<T> node);
}
