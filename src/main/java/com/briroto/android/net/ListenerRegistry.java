/*
 * Keeps a list of listeners and fans each event out to them, guarding the list while a dispatch is
 * running. During a dispatch, adds and removes go to pending lists and are applied once the loop
 * ends, adds before removes. Events that arrive mid-dispatch, or while the scheduler is inactive,
 * are posted as tasks and delivered later.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GListenerLite;

import java.util.Enumeration;

/**
 * @exclude
 */
class ListenerRegistry implements GCommon {

    private TaskScheduler scheduler;
    private VectorArray<GListenerLite> listeners;
    private boolean dispatching;
    private VectorArray<GListenerLite> pendingAdds;
    private VectorArray<GListenerLite> pendingRemoves;

    public ListenerRegistry(TaskScheduler scheduler) {
        this.scheduler = scheduler;
        listeners = new VectorArray<GListenerLite>();
        dispatching = false;
        pendingAdds = new VectorArray<GListenerLite>();
        pendingRemoves = new VectorArray<GListenerLite>();
    }

    /**
     * Compares hash codes first and calls equals only on a match; a listener already present is
     * not added again, and false comes back.
     */
    private boolean addListenerInternal(GListenerLite listener) {
        boolean result = false;
        final int listenerCode = listener.hashCode();
        final int count = listeners.size();
        GListenerLite item;
        for (int i = 0; i < count; ++i) {
            item = listeners.elementAt(i);
            if (item.hashCode() != listenerCode) continue;
            if (!item.equals(listener)) continue;
            return result;
        }
        listeners.addElement(listener);
        result = true;
        return result;
    }

    public boolean addListener(GListenerLite listener) {
        boolean result = false;
        if (null == listener) return result;
        // Queued adds report true at once, even if the listener turns out to be a duplicate when
        // the add is applied.
        if (dispatching) {
            pendingAdds.addElement(listener);
            result = true;
        } else {
            result = addListenerInternal(listener);
        }
        return result;
    }

    public boolean removeListener(GListenerLite listener) {
        boolean result = false;
        if (null == listener) return result;
        if (dispatching) {
            pendingRemoves.addElement(listener);
            result = true;
        } else {
            result = listeners.removeElement(listener);
        }
        return result;
    }

    public boolean removeAllListeners() {
        // Copies the current listeners into the removal queue so they are dropped after the loop;
        // a listener queued for adding in the same dispatch is still added.
        if (dispatching) {
            GListenerLite item;
            for (int i = 0, count = listeners.size(); i < count; ++i) {
                item = listeners.elementAt(i);
                pendingRemoves.addElement(item);
            }
        } else {
            listeners.removeAllElements();
        }
        return true;
    }

    public GArray<GListenerLite> getListeners() {
        return listeners;
    }

    public void eventsOccurred(GBrirotoLite host, int eventType, Object subject, Object extra) {
        // With no listeners the event is dropped, not queued.
        if (0 == listeners.size()) return;

        if (!scheduler.isActive()) {
            scheduler.post(new EventDispatchTask(PhoneUtil.wrap(this), host, eventType, subject, extra));
        } else if (dispatching) {
            scheduler.post(new EventDispatchTask(PhoneUtil.wrap(this), host, eventType, subject, extra));
        } else {
            dispatchEvent(host, eventType, subject, extra);
        }
    }

    public void dispatchEvent(GBrirotoLite host, int eventType, Object subject, Object extra) {
        // Set before the loop so add and remove calls made by listeners land in the pending lists
        // instead of changing the list being enumerated.
        dispatching = true;

        // Loop through all listeners
        Enumeration<GListenerLite> enumerator = listeners.elements();
        while (enumerator.hasMoreElements()) {
            enumerator.nextElement().eventsOccurred(host, eventType, subject, extra);
        }
        dispatching = false;

        // Check for pending adds
        if (pendingAdds.size() > 0) {
            // Adds run before removes, so a listener added and then removed during one dispatch
            // ends up absent.
            Enumeration<GListenerLite> additions = pendingAdds.elements();
            while (additions.hasMoreElements()) {
                addListenerInternal(additions.nextElement());
            }
            pendingAdds.removeAllElements();
        }

        // Check for pending removes
        if (pendingRemoves.size() > 0) {
            GListenerLite item;
            Enumeration<GListenerLite> removals = pendingRemoves.elements();
            while (removals.hasMoreElements()) {
                item = removals.nextElement();
                listeners.removeElement(item);
            }
            pendingRemoves.removeAllElements();
        }
    }
}
