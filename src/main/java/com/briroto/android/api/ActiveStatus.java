/*
 * Observable that reports separately whether sending and receiving are in progress.
 */
package com.briroto.android.api;

public interface ActiveStatus extends GObservable
{
    boolean isSending();
    boolean isReceiving();
}
