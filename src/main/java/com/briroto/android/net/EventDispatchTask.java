package com.briroto.android.net;

import com.briroto.android.lite.GBrirotoLite;

/**
 * @exclude
 */
class EventDispatchTask implements Runnable {

    /**
     * Captures one event so it can be delivered later on the scheduler.
     */
    private ListenerRegistry owner;
    private GBrirotoLite briroto;
    private int eventType;
    private Object data;
    private Object data1;

    public EventDispatchTask(ListenerRegistry owner, GBrirotoLite briroto, int eventType, Object data, Object data1) {
        this.owner = owner;
        this.briroto = briroto;
        this.eventType = eventType;
        this.data = data;
        this.data1 = data1;
    }

    /**
     * Goes through dispatchEvent, so deferred adds and removes are applied after this event too.
     */
    @Override public void run() {
        owner.dispatchEvent(briroto, eventType, data, data1);
    }
}
