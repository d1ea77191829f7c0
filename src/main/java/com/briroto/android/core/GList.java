/*
 * List contract offering forward and reverse Enumerations, a length and a copy beside Iterable;
 * LinkedCollection implements it.
 */
package com.briroto.android.core;

import java.util.Enumeration;

public interface GList<T> extends GCommon, Iterable<T> 
{
    public int length();

    public Enumeration<T> elements();
    
    public Enumeration<T> reverseElements();

    public GList<T> copy();

    public T getFirst();

    public T getLast();
}
