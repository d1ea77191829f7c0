/*
 * Queues binary reports as Payload entries, persists them under ByteStore key 10 and uploads them
 * in batches through ServerRequest, paced by a RetryThrottle. Each report starts with a message id
 * byte written by createMessage, and canAddEntry caps entries whose id is 3. sendPending decides
 * when to upload; onResultReceived keeps only the entries from the returned index onward, recounts
 * them and saves the queue. Every access to the entries vector and its counters happens while
 * synchronized on this object.
 */
package se.pridatra.gps;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.Payload;
import se.pridatra.model.RouteTracker;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.RetryThrottle;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;

public final class DataMiningManager implements ResponseListener
{
    private Vector entries;
    /**
     * Number of queued entries whose first byte is 3, kept by canAddEntry and capped at 200.
     */
    private int pendingCount;
    private RetryThrottle scheduler;
    /**
     * True while a flagged entry is queued; it lets sendPending upload after a shorter idle time.
     */
    private boolean hasUnsent;

    private RouteTracker reportBuffer;
	private long lastSendTime;
	private GpsFix lastSentFix;

	private long lastFollowMeTime;
	private GpsFix lastFollowMeFix;


	public DataMiningManager()
	{
		entries = new Vector();
		pendingCount = 0;
		scheduler = new RetryThrottle();
		hasUnsent = false;
		reportBuffer = new RouteTracker();

		lastSendTime = 0;
		lastSentFix = null;

		lastFollowMeTime = 0;
		lastFollowMeFix = null;

		// Reloads the queue written by saveData. Loaded entries are always added, and canAddEntry
		// is called only to rebuild pendingCount, so its refusal is ignored here; a read failure
		// is logged and keeps the entries read so far.
		final byte[] data = ByteStore.load(10);
		if(data != null)
		{
			try
			{
				final CountingDataInputStream in = new CountingDataInputStream(data, false);
				final short eventCount = in.readShort();
				synchronized(this)
				{
					for(int ec = 0; ec < eventCount; ec++)
					{
						final Payload pe = new Payload(in);
						entries.addElement(pe);

						canAddEntry(pe);
					}
				}
			}
			catch(Throwable t)
			{
				AppServices.logger.logError("DataMiningManager", t);
			}
		}
    }


	private boolean canAddEntry(Payload pe)
	{
		// Only id 3 is limited: with pendingCount at 199 the next one is accepted and counted, at
		// 200 it is refused. Every other id is accepted without counting.
		switch(pe.bytes[0])
		{
			case 3:
				if(pendingCount < 200)
				{
				pendingCount++;
				}
				else
				{
					return false;
				}
		}
		return true;
	}


	public final void sendAdReport(short orderId, String customerId, String referer, GeoPoint adPoint)
	{
		try
		{
			final ProtocolWriter out = DataMiningManager.createMessage((byte)1);
			out.writeShort(orderId);
			out.writeString(customerId);
			out.writeInt(adPoint.getLatitudeMicro());
			out.writeInt(adPoint.getLongitudeMicro());
			out.writeString(referer);
			out.close();
			addEntry(out.toByteArray(), true);
		}
		catch(Exception ex)
		{
			AppServices.logger.logError("sendAdReport", ex);
		}
	}

    public final void sendDataRequestReport(int type, int result, int code, int processingTime, String msg,
    		boolean sticky, long allocationSize, long usedSize, long freeSize)
    {
    	if(type == 52 || type == 49)
    	{
    		return;
    	}

        try
        {
			final GpsManager events = Core.getInstance().events;
			GpsFix position;
			// The last position is attached only when positionOrigin is 2 or 3 and its status is
			// not 3; otherwise latitude and longitude are written as zeros. The assignment inside
			// the condition runs only when the origin test fails.
			if(events.positionOrigin != 3 && events.positionOrigin != 2 ||
                    (position=events.lastPosition).status == 3)
            {
                position = null;
            }

            final ProtocolWriter out = DataMiningManager.createMessage((byte)3);
            out.writeShort(type);
            out.writeByte(result);
            out.writeShort(code);
            out.writeInt(processingTime);
            out.writeString(msg);
            out.writeBoolean(sticky);
            // The long sizes are narrowed to int, keeping only their low 32 bits.
            out.writeInt((int)allocationSize);
            out.writeInt((int)usedSize);
            out.writeInt((int)freeSize);
            out.writeInt((position == null) ? 0 : position.getLatitudeMicro());
            out.writeInt((position == null) ? 0 : position.getLongitudeMicro());
            out.close();
            // Queued unflagged, so these reports wait for the count or age thresholds in
            // sendPending instead of allowing the early upload.
            addEntry(out.toByteArray(), false);
        }
        catch(Exception e)
        {
            AppServices.logger.logError("sendDataRequestReport", e);
		}
	}


    public final void sendFollowMeUpdate(GpsFix position, String screenText, int batteryLevel, int errorFlags, int locale)
    {
        try
        {
            final ProtocolWriter out = DataMiningManager.createMessage((byte)2);
            out.writeShort(locale);
            out.writeInt(position.getLatitudeMicro());
            out.writeInt(position.getLongitudeMicro());
            out.writeShort(position.angleFromEast());
            out.writeShort(AppServices.fastMath.toIntRounded(position.speed));
            out.writeString(screenText);
            out.writeInt(batteryLevel);
            out.writeShort(errorFlags);
            out.close();
            addEntry(out.toByteArray(), true);
        }
        catch(Exception e)
        {
            AppServices.logger.logError("sendFollowMeUpdate", e);
        }
    }


    private void sendPositionReport(GpsFix p, int satellitesSeen, boolean datamining)
    {
        try
        {
            final ProtocolWriter out = DataMiningManager.createMessage((byte)0);

    		String cellId = null;
    		try
    		{
    			cellId = AppServices.config.getTitle();
    		}
    		catch(Exception ex)
    		{
    			AppServices.logger.logError("cellid failed", ex);
    		}

            out.writeInt(p.getLatitudeMicro());
            out.writeInt(p.getLongitudeMicro());
            out.writeShort(AppServices.fastMath.toIntRounded(p.speed));

            // Wraps a negative result once: angleDelta 120 gives -30, written as 330.
            final int rawBearing = 90-p.angleDelta;
            out.writeShort((rawBearing < 0 ? rawBearing+360 : rawBearing));

            out.writeByte(p.status);
            out.writeInt(satellitesSeen);
            out.writeInt(p.lastSeen);
            out.writeBoolean(datamining);
            out.writeString(UserSettings.getInstance().phoneModel);
            out.writeString(cellId);

            // Specific data mining fields
            out.writeShort((int)(10.0F*p.bearing));
            out.writeByte(p.index);
            out.writeShort(p.rank);
            out.writeShort(p.flags);

            // Destination coordinates follow the boolean only while the navigator state is 3 or 4;
            // the final code byte is 1 on route, 2 off route, and 0 outside those states.
            final Navigation omniListener = Core.getInstance().navigator;
            final int navigating = omniListener.getState();
            if(navigating == 3 || navigating == 4)
            {
                out.writeBoolean(true);
				final GeoPoint destination = omniListener.getDestination();
                out.writeInt(destination.getLatitudeMicro());
                out.writeInt(destination.getLongitudeMicro());
            }
            else
            {
                out.writeBoolean(false);
            }

            final int code = (navigating == 3 || navigating == 4) ?
                    (omniListener.isOffRoute() ? 2 : 1) : 0;

            out.writeByte(code);
            out.close();

            addEntry(out.toByteArray(), true);
        }
        catch(Exception ex)
        {
            AppServices.logger.logError("sendPositionReport", ex);
        }
    }


    /**
     * Every message begins with its id byte; the IOException the writer declares is swallowed and
     * the writer is returned either way.
     */
    private static ProtocolWriter createMessage(byte messageId)
    {
        final ProtocolWriter out = new ProtocolWriter();
        try
        {
            out.write(messageId);
        }
        catch(IOException ioe)
        {}
        return out;
    }


    /**
     * A flagged entry sets hasUnsent, which allows sendPending to upload after a short idle time
     * without the batch thresholds; refused entries are only logged.
     */
    private void addEntry(byte[] data, boolean flagged)
    {
        synchronized(this)
        {
			final Payload pe = new Payload(data, flagged);
           	if(canAddEntry(pe))
            {
                entries.addElement(pe);
                if(flagged)
                {
                    hasUnsent = true;
                }
            }
            else
            {
                AppServices.logger.logWarning("DataMining overflow "+pe.bytes[0]);
            }
        }
    }


    public final void sendPending()
    {
        boolean trySend = false;
        synchronized(this)
        {
			final long idleTime = ServerRequest.getIdleTime();
			final int count = entries.size();
			// Upload when a flagged entry waits and idle time exceeds 2000, or when idle time
			// exceeds 7000 and at least five entries are queued or the oldest is more than 300000
			// ms (five minutes) old.
			if(count > 0 && hasUnsent && idleTime > 2000L)
            {
                trySend = true;
            }
            else if(count > 0 && idleTime > 7000L)
            {
				// Payload timestamps are seconds, scaled by 1000 here, so the result is the oldest
				// entry's age in milliseconds.
				final long minutesSinceFirst = System.currentTimeMillis()-((Payload)entries.elementAt(0)).timestamp*1000L;
                if(count >= 5 || minutesSinceFirst > 300000L)
                {
                    trySend = true;
                }
            }
        }

        // The throttle is consulted after the lock is released, and the queue is locked again to
        // build the request.
        if(trySend && this.scheduler.shouldRetry())
        {
            synchronized(this)
            {
                try
                {
                    // Walks backwards so removals do not shift indices still to visit. Each pass
                    // increments kind, and an entry whose kind has reached 5 is dropped instead of
                    // being sent again.
                    for(int index = entries.size()-1; index >= 0; index--)
                    {
						final Payload entry = (Payload)entries.elementAt(index);
                        if(entry.kind >= 5)
                        {
                            entries.removeElementAt(index);
                        }
                        else
                        {
                            entry.kind++;
                        }
                    }
                    if(entries.size() > 0)
                    {
                        // The request is built over the entries vector with this manager as
                        // listener; its result or error callback then updates the throttle.
                        final ServerRequest request = ServerRequest.createMessageUpload(entries, DataMiningManager.this);
                        scheduler.setRequest(request);
                    }
                }
                catch(IOException e)
                {
                    AppServices.logger.logError("sendDMDR", e);
                }
            }
        }
    }


    @Override
    public final void onResultReceived(ServerRequest request, int retryCount, Object data)
    {
        this.scheduler.reset();

        synchronized(this)
        {
			// Entries before index first are dropped and the rest kept: with eight queued and
			// first 5, entries 5, 6 and 7 remain; if first is at least the size, the queue becomes
			// empty. hasUnsent and pendingCount are rebuilt from the kept entries.
			final int first = (Integer)data;

			final Vector discardedEntries = new Vector();
            hasUnsent = false;
            pendingCount = 0;

            if(entries.size() > first)
            {
                for(int e = first; e < entries.size(); e++)
                {
					final Payload pe = (Payload)entries.elementAt(e);
                    discardedEntries.addElement(pe);
                    if(pe.flagged)
                    {
                        hasUnsent = true;
                    }

                    canAddEntry(pe);
                }
            }
            entries = discardedEntries;
        }
        // The trimmed queue is saved, so the constructor does not reload the dropped entries.
        saveData();
    }


    @Override
    public final void onRequestError(ServerRequest request, int retryCount, byte errorCode, Object data)
    {
        // Only the throttle is updated; entries stay queued for a later sendPending.
        this.scheduler.markSent();
    }


    /**
     * Writes a short count, then for each entry an int timestamp, a boolean flag, a short length
     * and the bytes, which the constructor reads back from key 10. The buffer is filled under the
     * lock and stored after it.
     */
    private void saveData()
    {
        try
        {
            final ProtocolWriter out = new ProtocolWriter();
            synchronized(this)
            {
				final int eventCount = entries.size();
                out.writeShort(eventCount);
                for(int i = 0; i < eventCount; i++)
                {
					final Payload pe = (Payload)entries.elementAt(i);
                    out.writeInt(pe.timestamp);
                    out.writeBoolean(pe.flagged);
                    out.writeShort(pe.bytes.length);
                    out.write(pe.bytes);
                }
            }
            ByteStore.store(10, out.toByteArray(), true);
        }
        catch(Exception e)
        {
            AppServices.logger.logError("saveData", e);
        }
    }


    public final void onPositionUpdate(final GpsFix position, final long now)
    {
		if(position.isValid())
        {
			final UserSettings prefs = UserSettings.getInstance();

			// maybe send position report
            if(prefs.lastUpdate < Long.MAX_VALUE && prefs.lastUpdate > 0L &&
			    now > lastSendTime+prefs.lastUpdate &&
                !position.equals(lastSentFix) &&
                position.isReliable() &&
				(lastSentFix == null || position.distanceTo(lastSentFix) > 150.0F))
			{
                // Reached only when prefs.lastUpdate lies strictly between 0 and Long.MAX_VALUE,
                // that much time has passed since lastSendTime, and the fix differs from the last
                // one sent, is reliable and lies more than 150 from it.
                lastSendTime = now;
                lastSentFix = position;
                final int phase = Core.getInstance().navigator.getState();
                // The navigator's route distance goes into the satellitesSeen argument while its
                // state is 2, 3 or 4, and 0 otherwise.
                sendPositionReport(position, phase == 3 || phase == 4 ||
                        phase == 2 ? Core.getInstance().navigator.getRouteDistance() : 0, true);
            }

			// maybe send a second, non-data-mining position report
			{
				final long deltaTime;
				final float deltaDistance;
				// debugLogging chooses which preference pair sets the follow-me interval and
				// minimum distance; the guard below tests sessionStart against Long.MAX_VALUE in
				// both cases.
				if(prefs.debugLogging)
				{
					deltaTime = prefs.sessionEnd;
					deltaDistance = prefs.sessionLimit;
				}
				else
				{
					deltaTime = prefs.sessionStart;
					deltaDistance = prefs.sessionTimeout;
				}

				if(prefs.sessionStart < Long.MAX_VALUE && deltaTime > 0L &&
					now > lastFollowMeTime+deltaTime &&
					!position.equals(lastFollowMeFix) && position.isReliable() &&
					prefs.isTrafficEnabled() &&
					(lastFollowMeFix == null || position.distanceTo(lastFollowMeFix) > deltaDistance))
				{
					// This timer and fix are tracked apart from the data-mining report, so both
					// reports can go out for the same fix; this one is sent with datamining false.
					lastFollowMeTime = now;
					lastFollowMeFix = position;
					final int phase = Core.getInstance().navigator.getState();
					sendPositionReport(position, phase == 3 || phase == 4 ||
							phase == 2 ? Core.getInstance().navigator.getRouteDistance() : 0, false);
				}
			}
        }
    }
}
