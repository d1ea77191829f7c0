package se.pridatra.gps;

import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GpsFix;
import se.pridatra.map.cache.element.ElementTile;
import se.pridatra.map.cache.element.NearestElement;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.RetryThrottle;
import se.pridatra.core.request.ServerRequest;

/**
 * Cache requests for speed limits to avoid excessive polling from different
 * components. To avoid duplicate request this object can be consulted for
 * most recent value, and receive these values.
 *
 */
public final class SpeedLimitTracker implements ResponseListener
{
	/**
	 * Element tile received with the last lookup response
	 */
	private ElementTile source;

	/**
	 * Throttle potential lookup attempts to avoid excessive retries
	 */
	private RetryThrottle lookupCache = new RetryThrottle();

	/**
	 * The cached value that continuously updates
	 */
	private int currentLimit = -1;

	/**
	 * Reset cache 
	 */
	public final void resetCache()
	{
		synchronized (this)
		{
			// -1 forces a new lookup on the next getCurrentSpeedLimit call.
			currentLimit = -1;
		}
	}

	// /////////////////// callback interface

	@Override
	public final void onRequestError(ServerRequest request, int lookupId, byte error, Object requester)
	{
		// A failed request still counts as sent, so the throttle delays the next attempt.
		lookupCache.markSent();
	}

	@Override
	public final void onResultReceived(ServerRequest request, int lookupId, Object data)
	{
		/* 1. data received - reset throtlle */
		lookupCache.reset();

		/* 2. update field */
		source = (ElementTile) data;
	}

	/**
	 * Lookup current speed limit. Priority is local cached, navigation vector
	 * and the last received tile.
	 *
	 * Returns -1 if speed limit is unknown or on error
	 */
	public final int getCurrentSpeedLimit(GpsFix position)
	{
		/* 1. check if current value indicate (re-) lookup */
		if (currentLimit == -1)
		{
			try
			{
				/* 2. check local cached value */
				currentLimit = Core.getInstance().navigator.getLimitStatus();

				/* 3. no speedlimit discovered */
				if (currentLimit == 0)
				{
					NearestElement closest = null;

					/* 3.1 lookup value in routed cache */
					if (Core.getInstance().navigator.isRouteLoaded())
					{
						closest = Core.getInstance().navigator.findNearestElement(position);
					}
					else if (source != null)
					{
						/* 3.2 lookup value in lookup tile */
						closest = source.findNearest(position);
					}

					if (closest != null)
					{
						/* 4. use speed limit of the closest element */
						currentLimit = closest.element.speedLimit;
					}
				}
			}
			catch (Exception e)
			{
				AppServices.logger.logError("getCurrentSpeedLimit", e);
			}
		}
		return currentLimit;
	}

}
