package se.pridatra.android.hybrid;

import se.pridatra.core.request.ResponseListener;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;

/**
 * AsyncRouteLookup is a Singleton object used for multithreaded address lookups.
 * lookup() is called with a position, and the resulting address
 * will be supplied to the given listener when the lookup is complete.
 */
public final class AsyncRouteLookup implements Runnable
{
	private static AsyncRouteLookup instance;
	private GeoPoint position;
	private ResponseListener responder;

	public static synchronized AsyncRouteLookup getInstance()
	{
		if (instance == null)
			instance = new AsyncRouteLookup();

		return instance;
	}

	private AsyncRouteLookup() {
		
	}

	/**
	 * Start a new thread which looks up the address at the given position,
	 * unless a lookup is already running.
	 * 
	 * @param pos current position
	 * @param responseListener the object that want the lookup result
	 */
	public final synchronized void lookup(GeoPoint pos, ResponseListener responseListener)
	{
		// Only one lookup runs at a time; calls made while one is running, or without a listener,
		// are dropped.
		if (responder == null && responseListener != null)
		{
			position = pos;
			responder = responseListener;
			try
			{
				(new Thread(this)).start();
			}
			catch (Exception e)
			{
				// If the thread cannot start, the slot is freed so a later call can retry.
				responder = null;
			}
		}
	}

	/**
	 * Perform the lookup and forward the result to the supplied listener. Event code 22
	 * identifies the response.
	 */
	@Override
	public final void run() {
		Address address;
		
		try
		{
			address = HybridMap.getInstance().getAddress(position);

			// The responder check only guards the region term; since responder is cleared only
			// after this, it is non-null here anyway.
			if (address.getStreet() != null || address.getCity() != null || (address.getRegion() != null && responder != null))
				responder.onResultReceived(null, 22, address);
		}
		catch (Throwable t)
		{
			responder.onRequestError(null, 22, (byte)-1, null);
		}
		finally
		{
			// Frees the slot so the next lookup() may start a thread.
			synchronized (this)
			{
				responder = null;
			}
		}
	}
}
