package se.pridatra.gps;

import java.util.Vector;

import se.pridatra.core.request.RouteCallback;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.map.cache.element.NearestElement;
import se.pridatra.map.cache.element.TileContent;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceList;
import se.pridatra.route.guide.RoadEvent;
import se.pridatra.route.guide.Route;
import se.pridatra.route.guide.RouteListener;
import se.pridatra.route.guide.RouteNode;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficMessage;

/**
 * Follows the position along the route: which point comes next, how far it is, and the road
 * event ahead. Route requests report the route, its traffic and its vector maps here.
 * <p>
 * States: 0 no route, 3 on the route, 4 off the route.
 */
public final class Navigation implements RouteCallback
{
	/** Farther than this from the route, in metres, the position is off the route. */
	private static final float OFF_ROUTE_DISTANCE = 50f;

	/** How many points ahead of the current one a position is looked for. */
	private static final int SEARCH_AHEAD = 30;

	/** Nearer than this to the end of the route, in metres, the destination is reached. */
	private static final float ARRIVAL_DISTANCE = 25f;

	/** The position is shared with the people the route was shared to (follow me). */
	public boolean followMe = false;

	/** Announcements are not played. */
	public boolean silent = false;

	/** The guidance the route is shown and spoken through. */
	public RouteListener listener = null;

	/** The vector maps along the route, as TileContent. */
	public Vector routeCache = null;

	private Route route = null;
	private int state = 0;
	private int routeIndex = 0;
	/** The leg nearest the last position, on the route or off it. */
	private int nearestLeg = 0;
	private float routeOffset = 0f;
	private GpsFix currentFix = null;
	private boolean calculating = false;
	private long[] routeIds = null;

	public Navigation()
	{
		SpeedWarner.navigator = this;
	}

	public final int getState()
	{
		return state;
	}

	public final boolean isActive()
	{
		return state != 0;
	}

	public final boolean isOffRoute()
	{
		return state == 4;
	}

	/** While off the route no event is current. */
	public final boolean isSuppressed()
	{
		return state == 4;
	}

	public final Route getRoute()
	{
		return route;
	}

	/** Index of the next route point ahead of the position. */
	public final int getRouteIndex()
	{
		return routeIndex;
	}

	/** Metres from the position to the next route point. */
	public final float getRouteOffset()
	{
		return routeOffset;
	}

	public final GpsFix getCurrentFix()
	{
		return currentFix;
	}

	public final float getSpeed()
	{
		return currentFix == null ? 0f : currentFix.speed;
	}

	/** True while the position does not move. */
	public final boolean isStationary()
	{
		return getSpeed() <= 0f;
	}

	/** The route's camera and notice list, if any. */
	public final PlaceList getRegionId()
	{
		return route == null ? null : route.navigation;
	}

	public final GeoPoint getDestination()
	{
		return route == null || route.getDestinationCount() == 0 ? null : route.getLastDestination();
	}

	public final boolean isPositionKnown()
	{
		return state == 3 && route != null;
	}

	/** Metres along the route from its start to the position. */
	public final float getDistanceFromCurrent()
	{
		if (route == null || route.points == null || route.points.length == 0)
			return 0f;
		return route.points[routeIndex].distance - routeOffset;
	}

	/** Metres left to the end of the route. */
	public final int getRouteDistance()
	{
		if (route == null)
			return 0;
		return Math.max(0, (int) (route.totalDistance - getDistanceFromCurrent()));
	}

	/** The road event ahead of the position. */
	public final RoadEvent getCurrentEvent()
	{
		final int k = findEvent();
		return k < 0 ? null : route.getDestination(k);
	}

	/** The road event after the current one. */
	public final RoadEvent getNearestEvent()
	{
		final int k = findEvent();
		return k < 0 || k + 1 >= route.getDestinationCount() ? null : route.getDestination(k + 1);
	}

	/** True when the platform reports the program's screens closed (Codec.isFinished). */
	public final boolean isExitRequested()
	{
		return AppServices.codec.isFinished();
	}

	/** Metres from the position to a stop of the route (its index among the stops). */
	public final float getDistanceToStop(int stop)
	{
		if (route == null || route.points == null || route.points.length == 0)
			return 0f;
		return route.points[route.getStopPointIndex(stop)].distance - getDistanceFromCurrent();
	}

	/** Metres from the position to the current road event, or -1 when there is none. */
	public final float getDistanceToEvent()
	{
		final RoadEvent event = getCurrentEvent();
		return event == null ? -1f : event.distance - getDistanceFromCurrent();
	}

	private int findEvent()
	{
		if (route == null || state == 0)
			return -1;
		final float along = getDistanceFromCurrent();
		final int count = route.getDestinationCount();
		for (int k = 0; k < count; k++)
		{
			if (route.getDestination(k).distance >= along)
				return k;
		}
		return -1;
	}

	/**
	 * The speed limit of the leg being driven, from the junction it starts at; 0 when not on a
	 * route.
	 */
	public final int getLimitStatus()
	{
		if (state != 3 || route == null)
			return 0;
		final int junction = route.getJunctionIndexAt(routeIndex) - 1;
		return junction < 0 ? 0 : route.getJunction(junction).sortOrder;
	}

	/** True from a route request until its route or its error comes back. */
	public final boolean isCalculating()
	{
		return calculating;
	}

	public final boolean isRouteLoaded()
	{
		return routeCache != null && routeCache.size() > 0;
	}

	/** The road element nearest the fix in the route's maps, or null. */
	public final NearestElement findNearestElement(GpsFix fix)
	{
		NearestElement nearest = null;
		if (routeCache != null)
		{
			for (int i = 0; i < routeCache.size(); i++)
			{
				final NearestElement candidate = ((TileContent) routeCache.elementAt(i)).findNearest(fix);
				if (candidate != null && (nearest == null || candidate.distance < nearest.distance))
					nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Places the fix on the route: the closest leg at most SEARCH_AHEAD points ahead of the
	 * current one decides the next point and the offset to it; farther than OFF_ROUTE_DISTANCE
	 * from every such leg the position is off the route. The guidance is told of each position
	 * (its announcements are checked) and, once the end of the route is reached, of the arrival,
	 * after which the route is no longer followed.
	 */
	public final void setPosition(GpsFix fix)
	{
		currentFix = fix;
		if (route == null || route.points == null || route.points.length < 2 || state == 0)
			return;
		final RouteNode[] points = route.points;
		final int last = Math.min(points.length - 1, routeIndex + SEARCH_AHEAD);
		int best = -1;
		float bestDistance = Float.MAX_VALUE;
		for (int i = Math.max(1, routeIndex); i <= last; i++)
		{
			final float d = fix.distanceToSegment(points[i - 1], points[i]);
			if (d < bestDistance)
			{
				bestDistance = d;
				best = i;
			}
		}
		// The next stop on the way is passed once, when the nearest leg moves from before it to
		// beyond it: reached when the position kept to the route, missed when it was off the route;
		// the guidance is told of either. The stops not passed are the ones a new route goes through.
		final Vector stops = route.getSegments();
		if (stops != null && route.getOffset() < stops.size() - 1 && best > route.getCurrentStopPointIndex(0)
			&& nearestLeg <= route.getCurrentStopPointIndex(0))
		{
			final Place stop = (Place) stops.elementAt(route.getOffset());
			route.segmentReached(stop);
			Core.getInstance().preferences.waypoints = route.getRemainingSegments();
			if ((state == 4 || bestDistance > OFF_ROUTE_DISTANCE) && listener != null)
				listener.onSegmentEnd(stop);
			else if (listener != null)
				listener.onSegment(stop);
		}
		nearestLeg = best;
		if (best < 0 || bestDistance > OFF_ROUTE_DISTANCE)
		{
			state = 4;
			return;
		}
		state = 3;
		routeIndex = best;
		routeOffset = fix.closestPointOnSegment(points[best - 1], points[best]).distanceTo(points[best]);
		if (listener != null)
		{
			SpeedWarner.checkWarnings();
			listener.onStart();
			if (getRouteDistance() < ARRIVAL_DISTANCE)
			{
				state = 0;
				listener.onStateChanged(5);
			}
		}
	}

	/**
	 * Asks the server for a route from the current position to the destinations; the route and
	 * its maps come back to this navigator.
	 */
	public final ServerRequest createRouteRequest(Place place, Vector destinations, int routeMode, boolean withMaps,
		Route route, boolean withTraffic, boolean trafficSafety, boolean altRoute, int routeKind, boolean routeOption)
	{
		calculating = true;
		return ServerRequest.createRouteRequest(place, Core.getInstance().events.getLastPosition(), destinations,
			routeMode, Core.getInstance().preferences.mapType, withMaps, withTraffic, trafficSafety, altRoute, route,
			-1L, this, routeOption, routeKind);
	}

	/**
	 * Asks the server for a new route to the remaining destinations of the current route, from
	 * the last fix, avoiding what avoid names (null for none); the route comes back to this
	 * navigator. Null when there is no route.
	 */
	public final ServerRequest createDetourRequest(String avoid, boolean withTraffic, boolean trafficSafety)
	{
		if (route == null)
			return null;
		return ServerRequest.createRerouteRequest(null, Core.getInstance().events.getLastPosition(),
			route.getSegments(), route.getOffset(), route.getKind(), Core.getInstance().preferences.mapType,
			true, withTraffic, avoid, trafficSafety, 0, 0, this, false, route);
	}

	/**
	 * Seconds left to the end of the route: the route's travel time for the share of its length
	 * still to drive.
	 */
	public final int getRemainingTime()
	{
		if (route == null || route.totalDistance <= 0)
			return 0;
		return (int) ((long) route.length * getRouteDistance() / route.totalDistance);
	}

	/** Seconds of traffic delay on the route ahead of the position. */
	public final int getDelay()
	{
		return route == null ? 0 : route.getTrafficDelay(routeIndex, (int) routeOffset, 0);
	}

	/** The traffic delay ahead, in seconds, as getDelay. */
	public final int getMessageCount()
	{
		return getDelay();
	}

	/** Traffic messages on the route, slow traffic and incidents, of at least the given importance. */
	public final int getMessageCount(int importance)
	{
		return getCongestion(importance) + getIncidents(importance);
	}

	/** Stops following the route, which is kept, or follows it again from the last fix. */
	public final void setEnabled(boolean enabled)
	{
		if (!enabled)
		{
			state = 0;
		}
		else if (state == 0 && route != null)
		{
			state = 3;
			if (currentFix != null)
				setPosition(currentFix);
		}
	}

	/** Slow-traffic messages on the route of at least the given importance. */
	public final int getCongestion(int importance)
	{
		return countTraffic(importance, true);
	}

	/** Other traffic messages (incidents) on the route of at least the given importance. */
	public final int getIncidents(int importance)
	{
		return countTraffic(importance, false);
	}

	private int countTraffic(int importance, boolean congestion)
	{
		final TileData traffic = route == null ? null : route.getGuidance();
		int count = 0;
		if (traffic != null)
		{
			for (int i = 0; i < traffic.entryCount(); i++)
			{
				final TrafficMessage message = traffic.getEntry(i);
				if (message.importance >= importance && (message.kind == TrafficMessage.SLOW_TRAFFIC) == congestion)
					count++;
			}
		}
		return count;
	}

	/** True while the route's traffic has not come yet. */
	public final boolean isTrafficPending()
	{
		return route != null && route.getGuidance() == null;
	}

	/** Stops following the route; unless keepRoute, the route is dropped too. */
	public final void end(boolean keepRoute)
	{
		state = 0;
		if (!keepRoute && route != null)
		{
			Core.getInstance().preferences.waypoints = null;
			route.release();
			route = null;
			routeCache = null;
			routeIds = null;
		}
	}

	/** Drops the route's maps and places the last fix again. */
	public final void refresh()
	{
		routeCache = null;
		if (currentFix != null)
			setPosition(currentFix);
	}

	@Override
	public final void onResultReceived(ServerRequest request, int requestType, Object data)
	{
		if (data instanceof Route)
		{
			final boolean guiding = state != 0;
			calculating = false;
			startRoute((Route) data);
			if (listener != null)
				listener.onDestination((Route) data, guiding);
		}
		else if (data instanceof Object[] && ((Object[]) data).length == 2 && ((Object[]) data)[0] == route
				&& ((Object[]) data)[1] instanceof TileData)
		{
			route.setGuidance((TileData) ((Object[]) data)[1]);
		}
	}

	@Override
	public final void onRequestError(ServerRequest request, int requestType, byte errorCode, Object data)
	{
		calculating = false;
		if (route == null)
			state = 0;
		if (listener != null)
			listener.onEvent(errorCode, data);
	}

	@Override
	public final void onRouteLoad(Route route, short totalMaps, short reusedMaps, short missingMaps)
	{
		if (route == this.route)
			routeCache = new Vector(totalMaps);
	}

	@Override
	public final void onRouteIds(Route route, long[] ids)
	{
		if (route == this.route)
			routeIds = ids;
	}

	@Override
	public final boolean onMapReceived(Route route, TileContent map, int index, short reusedMaps, short missingMaps)
	{
		if (route != this.route)
			return false;
		map.decodeElements();
		if (routeCache == null)
			routeCache = new Vector();
		routeCache.addElement(map);
		return true;
	}

	/** Starts following the route from its first point, with no announcement given yet. */
	private void startRoute(Route newRoute)
	{
		if (route != null && route != newRoute)
			route.release();
		route = newRoute;
		routeCache = null;
		routeIds = null;
		routeIndex = route.points != null && route.points.length > 1 ? 1 : 0;
		nearestLeg = routeIndex;
		routeOffset = route.points != null && route.points.length > 1 ? route.points[1].distance : 0f;
		state = 3;
		// The announcements given for the route before start over.
		SpeedWarner.onNavigationState(state);
		if (currentFix != null)
			setPosition(currentFix);
	}
}
