package se.pridatra.gps;

import java.io.IOException;

import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GpsFix;
import se.pridatra.model.RouteTrack;
import se.pridatra.route.guide.DriveSimulator;
import se.pridatra.route.guide.Route;
import se.pridatra.route.guide.RouteNode;
import se.pridatra.route.guide.SimulationListener;
import se.pridatra.route.guide.TrafficEvent;
import se.pridatra.util.ByteStore;
import se.pridatra.util.SpeedWarning;

/**
 * Handle all position updates from the GPS engine.
 * 
 */
public final class GpsManager implements SimulationListener
{
	/**
	 * Origin of the last position
	 */
	public int positionOrigin = 0;

	/**
	 * Current Position
	 */
	public GpsFix lastPosition = null;

	/**
	 * Last time the current position was saved
	 */
	private long lastSaveTime = 0;

	/**
	 * Time of last valid fix
	 */
	public long lastFixTime = 0;

	/**
	 * Time of previous fix, valid or invalid
	 */
	public long previousTime = 0;

	/**
	 * Time the GPS receiver last delivered a fix, valid or not
	 */
	public long lastReceiveTime = 0;

	/**
	 * Time of last correction
	 */
	private long correctedTime = 0;

	private int staleCount = 0;

	/**
	 * RouteDriver to receive session events used for route tracking/recording.
	 */
	protected DriveSimulator routeTracker = null;

	/** local trip data */
	private RouteTrack trip = null;

	private SpeedWarning speedWarning = null;

	/**
	 * Seeds the position from the configured default coordinates and then overrides it with the
	 * fix stored in slot 2, if any, so a position is always present.
	 */
	public GpsManager()
	{
		/* load intial position from prefs */

		ConfigProperties settings = Core.getInstance().settings;
		// The settings hold coordinates as integers scaled by 100000, e.g. 5933000 becomes 59.33
		// degrees.
		lastPosition = new GpsFix(
				settings.getInt("configDefaultLat") / 100000f,
				settings.getInt("configDefaultLon") / 100000f,
				0);
		lastPosition.status = 2;

		try
		{
			// A null result leaves the default position in place, and any exception is swallowed
			// with the same effect; lastSaveTime is only set when the load does not throw.
			byte data[] = ByteStore.load(2);
			if (data != null)
			{
				lastPosition = new GpsFix(data);
			}
			lastSaveTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			// No backup stored
		}

		String message = "GpsManager last postion loaded: " + lastPosition;
	}

	// --------------------- Base coordinate access -------------------------

	/**
	 * Get latest position.
	 */
	public final GpsFix getLastPosition()
	{
		return lastPosition;
	}

	/**
	 * True while the position is a current GPS fix (status 0).
	 */
	public final boolean hasSignal()
	{
		return lastPosition.status == 0;
	}

	/**
	 * True once a position without GPS behind it (status 2) has been taken.
	 */
	public final boolean isSignalLost()
	{
		return lastPosition.status == 2;
	}

	/**
	 * Records that the GPS receiver delivered a sentence with a fix, valid or not.
	 */
	public final void markFixReceived()
	{
		lastReceiveTime = System.currentTimeMillis();
	}

	/**
	 * Get time since last received correction - no corrections have been
	 * received = large qua positive number
	 */
	public final long getTimeSinceCorrection()
	{
		// While correctedTime is still 0 this returns the full epoch milliseconds, a very large
		// positive value.
		return System.currentTimeMillis() - correctedTime;
	}

	/**
	 * Set current position.
	 */
	public final void updatePosition(GpsFix candidate, boolean isCorrection, int speedLimit)
	{
		// The speed is captured before candidate can be swapped for a forced or previous fix, so
		// the range check below always tests the incoming speed.
		float cmpSpeed = candidate.speed;
		long now = System.currentTimeMillis();

		/* local trip recording */
		if (trip != null && trip.isPending())
		{
			if (candidate.status == 1)
			{
				trip.movingCount++;
			}
			else if (candidate.status == 0)
			{
				if (candidate.age >= 100)
				{
					trip.stopCount++;
				}
			}
		}

		if (candidate.isValid())
		{
			positionOrigin = 3;
		}

		if (candidate.status == 1)
		{
			// Measured against the previous update of any status, because previousTime is advanced
			// on every call further down.
			long timeDiff = now - previousTime;

			GpsFix forced = null;
			Navigation nav = Core.getInstance().navigator;

			if (nav != null && nav.getState() == 3)
			{
				Route session = nav.getRoute();
				int index = nav.getRouteIndex();
				float offset = nav.getRouteOffset();

				RouteNode node = session.points[index];
				int junctionIndex = node.junctionIndex;
				TrafficEvent junction = session.getJunction(junctionIndex);

				boolean trafficInhibited = false;

				// The junction before the current one is only inspected when one exists; index 0
				// has no predecessor.
				if (junctionIndex > 0)
				{
					junctionIndex--;

					/* if previous junction is of type 1 */
					TrafficEvent tNode = session.getJunction(junctionIndex);
					if (tNode.type == 1)
					{
						trafficInhibited = true;
					}
				}

				/* current junction is of type 1 */
				if (trafficInhibited == false
						&& junction.type == 1)
				{
					/* position of junction relative to the current node */
					float dist = junction.distance
							+ offset
							- node.distance;

					/* less than 70m until the junction */
					if (dist < 70)
					{
						trafficInhibited = true;
					}
				}

				if (trafficInhibited)
				{
					/* step along the route by the distance driven since the previous fix */
					int nodeCount = session.getPointCount();
					// Distance stepped is speed times elapsed milliseconds over 3600 with a floor
					// of 70, e.g. 90 over 2000 ms gives 50; it is truncated to a whole number.
					float smallDist = (int) (Math.max(lastPosition.speed, 70)
							* timeDiff / 3600f);
					float destOffset = offset - smallDist;

					// Walks forward while the step overshoots the current leg, adding each leg
					// length to the remaining offset; the loop stops at the last node.
					while (destOffset < 0 && index < nodeCount - 1)
					{
						index++;
						float previousDist = node.distance;
						node = session.points[index];
						destOffset += (int) (node.distance - previousDist);
					}
					// Clamped so the interpolation weight never exceeds 1.
					if (destOffset < 0)
						destOffset = 0;

					// At index 0 there is no previous node, so the current node is used.
					RouteNode next = session.points[index > 0 ? index - 1 : index];
					float legDist = node.distance - next.distance;
					// Weight is the fraction of the leg already covered, e.g. leg 100 and offset
					// 30 gives 0.7 of the way from next to node.
					float weight = legDist > 0 ? (legDist - destOffset) / legDist : 1;

					/* find coordinate on line */
					forced = new GpsFix();
					forced.latitude = next.latitude
							+ (node.latitude - next.latitude) * weight;
					forced.longitude = next.longitude
							+ (node.longitude - next.longitude) * weight;
					forced.angleDelta = next.bearingTo(node);
					forced.speed = lastPosition.speed;
					forced.status = 4;
				}
			}

			if (forced != null)
			{
				forced.touch();
				candidate = forced;
				// Only a forced fix updates the correction time that getTimeSinceCorrection
				// reports.
				correctedTime = candidate.time;
			}
		}

		previousTime = now;

		// Check if position is stale
		if (candidate.status == 1)
		{
			// A status 1 fix is never used itself; the previous position is reused and marked with
			// status 1.
			staleCount++;

			// Use last postion if candidate is stale
			candidate = lastPosition;
			candidate.status = 1;
		}
		else if (candidate.status == 0)
		{
			staleCount = 0;
		}

		/* record and store a new valid position */
		if ((candidate.status == 0 || candidate.status == 4)
				&& cmpSpeed >= 0 && cmpSpeed < 300000
				&& candidate != lastPosition)
		{
			/* update route tracking */
			if (trip != null && trip.isPending() && !trip.syncNeeded)
			{
				// Runs before lastPosition is replaced, so the track receives the old and new fix
				// in order.
				trip.updateTrack(lastPosition, candidate);
			}

			if (candidate.status == 0)
			{
				lastFixTime = now;

				/* save current position about every 20 seconds */
				if (now > lastSaveTime + 20000)
				{
					lastSaveTime = now;

					try
					{
						ByteStore.store(2, candidate.toBytes(), false);
					}
					catch (IOException e)
					{
						AppServices.logger.logError("parseString", e);
					}
				}
			}
		}

		GpsFix oldPosition = lastPosition;
		lastPosition = candidate;

		/* pass the position to the navigator */
		Core.getInstance().navigator.setPosition(lastPosition);

		SpeedLimitTracker navigation = Core.getInstance().navigation;
		GpsFix navPosition = lastPosition;

		// Cleared before the speed limit query so getCurrentSpeedLimit looks the limit up again
		// for the new position.
		navigation.resetCache();

		GpsFix currentPosition = lastPosition;
		Navigation navigator = Core.getInstance().navigator;

		// check if we have advanced warning for speeding
		SpeedWarning warningRequest = Core.getInstance().serverLink.evaluate(
				currentPosition,
				navigation.getCurrentSpeedLimit(currentPosition),
				navigator.getRegionId());

		/* switch speedwarning */
		if (warningRequest != null)
		{
			AppServices.logger.log("showSpeedWarning " + warningRequest);
			AppServices.player.setListener(warningRequest);
		}
		else if (speedWarning != null)
		{
			AppServices.logger.log("hideSpeedWarning");
			AppServices.player.start();
		}

		speedWarning = warningRequest;

		Core.getInstance().dataMining.onPositionUpdate(lastPosition, now);
		Core.getInstance().dataMining.sendPending();

		Core.getInstance().getCallback();
	}

	// ---------------------------- Trip recording -------------------------

	/**
	 * Is there a pending trip/track?
	 */
	public final boolean hasTrip()
	{
		return trip != null && trip.isPending();
	}

	/**
	 * Starts and caches a new trip session. If there is a pending trip the
	 * pending trip will be discarded
	 */
	public final void startTrip(boolean silent, int samplingRate)
	{
		clearTrip();
		// Any previous trip is dropped first, and the new one starts from the current position.
		trip = new RouteTrack(true, lastPosition, samplingRate);
	}

	/**
	 * Stops a trip
	 */
	public final void stopTrip(boolean autoSolve)
	{
		if (trip != null)
		{
			trip.markUploaded();

			if (autoSolve)
			{
				trip.destination = Core.getInstance().navigator.getRoute().getLastSegment();
			}

			// Trips with an average speed under 70 are discarded after being marked.
			if (trip.getAverageSpeed() < 70)
			{
				clearTrip();
			}
		}
	}

	/**
	 * Retrieve cached (old) trip. The trip object should be discarded after
	 * processing to avoid keeping a potentially large piece of memory
	 */
	public final RouteTrack getTrip()
	{
		return trip;
	}

	/**
	 * Clear the trip
	 */
	public final void clearTrip()
	{
		if (trip != null)
		{
			trip = null;
		}
	}

	// --------------------------- Route management -----------------

	/**
	 * Restart the route tracker from the current navigation session, depending
	 * on the gps status or an already active route.
	 */
	public final void updateRoute()
	{
		// Restarts the tracker when the position is status 2 or 1, or a route is already being
		// tracked.
		boolean fixOk = lastPosition.status == 2
				|| isRouteActive();

		if (fixOk || lastPosition.status == 1)
		{
			/* clean up any existing tracker */
			if (routeTracker != null)
			{
				// The old tracker is stopped before a new one is created, so only one runs at a
				// time.
				routeTracker.cancel(false);
				routeTracker = null;
			}

			/* start route tracker from current session */
			Navigation navigator = Core.getInstance().navigator;

			Route session = navigator.getRoute();
			int index = navigator.getRouteIndex();
			float offset = navigator.getRouteOffset();

			/* clean route cache */
			navigator.routeCache = null;

			/* set route tracker */
			routeTracker = new DriveSimulator(
					this,
					session,
					index,
					offset);
		}
	}

	/**
	 * Returns true if route is currently being tracked by the location tracking
	 * thread.
	 */
	public final boolean isRouteActive()
	{
		return routeTracker != null && routeTracker.isRunning();
	}

	/**
	 * Stop the route tracker.
	 */
	public final void finishRoute()
	{
		if (routeTracker != null)
		{
			routeTracker.cancel(true);
		}
	}

	// --------------------------------- manual location management ---------------------------

	/**
	 * Set a manual position and store it.
	 */
	public final void setLastPosition(GpsFix position, int origin)
	{
		// The stored copy carries status 2, while the in-memory position is given back the
		// previous status afterwards.
		byte status = lastPosition.status;

		position.status = 2;
		lastPosition = position;
		// Origin 4 marks a manual position; setCellPosition will not overwrite it.
		positionOrigin = 4;
		try
		{
			ByteStore.store(2, lastPosition.toBytes(), false);
		}
		catch (IOException e)
		{
			AppServices.logger.logError("setLastPostion", e);
		}
		lastPosition.status = status;

		String message = "setLastPosition; lastPosition changed: " + lastPosition;
	}

	/**
	 * Returns true if the position origin is neither 0 nor 1.
	 */
	public final boolean hasValidOrigin()
	{
		return positionOrigin != 0 && positionOrigin != 1;
	}

	// --------------------------------------- Cell Tower Position ------------------------------------------------------

	/**
	 * Server returned trusted cell tower position so long as no better ones
	 * already exists
	 */
	public final void setCellPosition(GpsFix position)
	{
		AppServices.logger.log("Cell position " + position);

		byte oldStatus = lastPosition.status;

		String message = "setCellPosition; Cellposition: " + position
				+ " oldStatus: " + oldStatus + " positionOrigin "
				+ positionOrigin;

		// A cell position is only accepted while the current status is 2 or 1, and it inherits
		// that status.
		if (oldStatus == 2
				|| oldStatus == 1)
		{
			if (positionOrigin != 4)
			{
				position.touch();
				position.status = oldStatus;
				positionOrigin = 2;
				lastPosition = position;

				try
				{
					// store trusted position
					ByteStore.store(2, lastPosition.toBytes(), false);
				}
				catch (IOException e)
				{
					AppServices.logger.logError("setCellPosition", e);
				}
			}
		}
	}

	/**
	 * Query where the current position came from.
	 */
	public final int getPositionOrigin()
	{
		return positionOrigin;
	}

	@Override
	public final void onPosition(GpsFix fix)
	{
		updatePosition(fix, false, -1);
	}

	@Override
	public final int getSpeed()
	{
		// The simulated drive goes at the speed of the leg being driven.
		return Core.getInstance().navigator.getLimitStatus();
	}
}
