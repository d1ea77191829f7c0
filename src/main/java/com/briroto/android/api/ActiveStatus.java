package com.briroto.android.api;

public interface ActiveStatus extends Observable2
{
    /**
     * Sending and receiving are reported separately.
     */
    boolean isSending();
    boolean isReceiving();
}
