/*
 * Collects diagnostic entries per ticket, keeps them on disk in a PersistentStore and uploads them
 * in batches. _active holds the entries gathered since the last flush, keyed by ticket id, each as
 * an array of points; _inflight holds the batch currently being uploaded. save() always writes
 * both merged, so entries survive a failed upload or a restart. start() must run before anything
 * is logged. It loads saved entries and posts run(), which flushes and then reposts itself. The
 * upload outcome comes back through the TicketListener methods, which clear _inflight.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonUtil;

import java.util.Enumeration;

class DiagnosticsLogger implements TicketListener, Analytics, Runnable
{
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so run() flushes once an hour after the first attempt.
     */
    private static final long EXECUTE_INTERVAL = (60 * 60) * 1000;

    public DiagnosticsLogger()
    {
        _store = new PersistentStore();
    }

    //  Analytics methods
    @Override
    public void start(BrirotoClient instance)
    {
        _session = (Session)instance;
        // The store is opened before loadPending(), so entries saved by an earlier run come back
        // as pending.
        _store.open(_session.getPlatform(), _session.getPrefix(), null, PhoneUtil.getString("diag_v2"));
        _active = loadPending();
        // The first flush attempt comes 5 seconds after start; after that, run() reposts itself
        // every EXECUTE_INTERVAL.
        _session.getScheduler().postDelayed(PhoneUtil.identityOf(this), 5 * 1000);
    }

    @Override
    public void stop()
    {
        // The scheduled run is cancelled while _session is still set. With _session null,
        // logTicketData, flush and run all do nothing.
        _session.getScheduler().cancel(PhoneUtil.identityOf(this));
        _active = null;
        _store.stop();
        _session = null;
    }

    @Override
    public void setActive(boolean active)
    {
        if (active)
        {
            // Turning active on schedules a flush 5 seconds later; turning it off cancels the
            // pending run, so nothing is uploaded while inactive.
            _session.getScheduler().postDelayed(PhoneUtil.identityOf(this), 5 * 1000);
        }
        else
        {
            _session.getScheduler().cancel(PhoneUtil.identityOf(this));
        }
    }

    @Override
    public void logMessage(String message)
    {
        if (!PhoneUtil.isEmpty(message))
        {
            //  Type 2 is a string-keyed map.
            JsonValue map = new JsonValue(2);
            logTicketData(null, message, map);
        }
    }

    @Override
    public void logEvent(String message, String key, String value)
    {
        if (!PhoneUtil.isEmpty(key) && !PhoneUtil.isEmpty(value))
        {
            JsonValue map = new JsonValue(2);
            map.put(key, value);
            logTicketData(null, message, map);
        }
    }

    @Override
    public void report(String message, ValueMap map)
    {
        // No type check happens here; logTicketData ignores maps whose type is not 2.
        logTicketData(null, message, map);
    }

    @Override
    public void logEvent(Ticket ticket, String message, String key, String value)
    {
        if (!PhoneUtil.isEmpty(key) && !PhoneUtil.isEmpty(value))
        {
            JsonValue map = new JsonValue(2);
            map.put(key, value);
            logTicketData(ticket, message, map);
        }
    }

    @Override
    public void logTicketData(Ticket ticket, String message, ValueMap map)
    {
        if (!PhoneUtil.isEmpty(message) && map != null && map.getType() == 2 && _session != null)
        {
            // The message is written into the caller's map, so the map passed in is modified. When
            // ticket is null, this same map instance is appended to every ticket's list.
            map.put(PhoneUtil.getString("e"), message);

            if (ticket != null)
            {
                appendToTicket(ticket, map);
            }
            else
            {
                GArray<Ticket> tickets = _session.getTicketStore().getTickets();
                int count = tickets.length();
                for (int ii = 0; ii < count; ++ii)
                {
                    appendToTicket(tickets.at(ii), map);
                }
            }
        }
    }

    @Override
    public void flush()
    {
        if (_session != null)
        {
            flushPending();
        }
    }

    private void appendToTicket(Ticket ticket, ValueMap map)
    {
        String id = ticket.getId();
        // Tickets with no id or that are no longer active are skipped, so nothing is recorded for
        // them.
        if (!PhoneUtil.isEmpty(id) && ticket.isActive())
        {
            //  Find the diagnostics list for this ticket ID.
            ValueMap list = _active.getMapByKey(id);
            if (list == null)
            {
                //  Type 1 is an array.
                list = new JsonValue(1);
                _active.putMap(id, list);
            }
            //  Add this diagnostics point to the ticket's list.
            long time = _session.getClock().getTime();
            ValueMap body = new JsonValue(2);
            body.put(PhoneUtil.getString("t"), time);
            body.put(PhoneUtil.getString("pid"), 42L);
            body.put(PhoneUtil.getString("n"), PhoneUtil.getString("diag"));
            body.putMap(PhoneUtil.getString("v"), map);
            list.appendMap(body);
            //  Save the pending diagnostics to disk.
            save();
        }
    }

    private void flushPending()
    {
        // At most one upload runs at a time. A call while one is in flight, or with nothing
        // pending, does nothing, and the entries wait for a later flush.
        if (_inflight == null && _active.size() > 0)
        {
            //  Swap in an empty diagnostics collection so we cannot accidentally modify
            //  the ones that are being flushed in a moment.
            _inflight = _active;
            _active = new JsonValue(2);

            //  Build all the individual diagnostics upload requests from the pending diagnostics.
            VectorArray<AuthTask> requests = new VectorArray<AuthTask>(_inflight.size());
            // One AppendDiagnosticsRequest is built per ticket id, carrying that ticket's whole
            // array of points.
            Enumeration<String> ticketIds = _inflight.getKeys();
            while (ticketIds.hasMoreElements())
            {
                String ticketId = ticketIds.nextElement();
                ValueMap body = _inflight.getMapByKey(ticketId);
                AppendDiagnosticsRequest request = new AppendDiagnosticsRequest(_session, ticketId, body);
                requests.addElement(request);
            }

            //  Submit the request task.
            DiagUploadTask task = new DiagUploadTask(_session, PhoneUtil.identityOf(this), requests);
            _session.getTicketTracker().addTicket(task);

        }
    }

    private ValueMap loadPending()
    {
        ValueMap pending = _store.load();
        // Nothing saved yet: start from an empty map.
        if (pending == null)
        {
            pending = new JsonValue(2);
        }
        logSnapshot(pending);
        return pending;
    }

    /**
     * With nothing in flight, this returns _active itself. Otherwise it builds a new map:
     * in-flight lists first, and for a ticket present in both, a new array with the in-flight
     * points followed by the active ones. For example, in-flight {A:[p1]} and active {A:[p2],
     * B:[p3]} give {A:[p1,p2], B:[p3]}.
     */
    private ValueMap mergePending()
    {
        ValueMap merged;
        if (_inflight == null)
        {
            merged = _active;
        }
        else
        {
            merged = new JsonValue(2);

            Enumeration<String> ticketIds = _inflight.getKeys();
            while (ticketIds.hasMoreElements())
            {
                String id = ticketIds.nextElement();
                merged.putMap(id, _inflight.getMapByKey(id));
            }
            ticketIds = _active.getKeys();
            while (ticketIds.hasMoreElements())
            {
                String id = ticketIds.nextElement();
                ValueMap left = merged.getMapByKey(id);
                ValueMap right = _active.getMapByKey(id);
                if (left == null)
                {
                    merged.putMap(id, right);
                }
                else
                {
                    ValueMap combined = new JsonValue(1);
                    int count = left.size();
                    for (int ii = 0; ii < count; ++ii)
                    {
                        combined.appendMap(left.getMapAt(ii));
                    }
                    count = right.size();
                    for (int ii = 0; ii < count; ++ii)
                    {
                        combined.appendMap(right.getMapAt(ii));
                    }
                    merged.putMap(id, combined);
                }
            }
        }
        return merged;
    }

    private void save()
    {
        ValueMap pending = mergePending();
        if (pending != null)
        {
            logSnapshot(pending);
            _store.save(pending);
        }
    }

    private void logSnapshot(ValueMap pending)
    {
        // The whole map is serialized to JSON only when the logger level is 2 or lower.
        if (Logger.getLevel() <= 2)
        {
            Logger.log(2, JsonUtil.toJsonString(pending));
        }
    }

    //  TicketListener methods
    @Override
    public void onBatchSucceeded(VectorArray<AuthTask> requests)
    {
        // The uploaded entries are no longer needed, so rewriting the store with only _active
        // removes them from disk.
        _inflight = null;
        save();
    }

    @Override
    public void onBatchFailed(VectorArray<AuthTask> requests)
    {
        // The store still holds the in-flight entries from the last save, so reloading it puts the
        // failed batch back into _active for the next flush.
        _active = loadPending();
        _inflight = null;
    }

    @Override
    public void invalidateToken(String reason)
    {
        // Handled like a failed batch: pending entries are reloaded from disk and the in-flight
        // batch is released.
        _active = loadPending();
        _inflight = null;
    }

    @Override
    public void run()
    {
        // The run reposts itself only while a session is set, so stop() ends the chain.
        if (_session != null)
        {
            flushPending();
            _session.getScheduler().postDelayed(PhoneUtil.identityOf(this), EXECUTE_INTERVAL);
        }
    }

    private Session         _session;
    private ValueMap        _active;
    private ValueMap        _inflight;
    private PersistentStore _store;
}
