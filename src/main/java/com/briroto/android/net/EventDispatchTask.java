/*
 * Carries one event's arguments so a registry can deliver it later from the scheduler instead of
 * on the caller's stack.
 */
package com.briroto.android.net;

import com.briroto.android.lite.GBrirotoLite;

/**
 * @exclude
 */
class EventDispatchTask implements Runnable {

    private ListenerRegistry owner;
    private GBrirotoLite briroto;
    private int eventType;
    private Object subject;
    private Object extra;

    public EventDispatchTask(ListenerRegistry owner, GBrirotoLite briroto, int eventType, Object subject, Object extra) {
        this.owner = owner;
        this.briroto = briroto;
        this.eventType = eventType;
        this.subject = subject;
        this.extra = extra;
    }

    @Override public void run() {
        // Delivers straight to the listeners, bypassing the queueing checks in eventsOccurred.
        owner.dispatchEvent(briroto, eventType, subject, extra);
    }
}
