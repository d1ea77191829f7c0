/*
 * Rebuilds the route geometry for the OpenGL navigation map on a background thread, using the
 * heading and scale values captured when the thread is created. run chooses its work from
 * engine.mode: it builds route polyline nodes and destination pins, merges traffic messages into
 * engine.trafficRoute, and wraps each swap of the engine's scene nodes in a Callable handed to
 * engine.post. The builders recheck the captured values against the engine while they work and
 * return null once these no longer match, which abandons the run. The finally block in run then
 * asks the engine to refresh its route node. isRouteCurrent lets a caller test whether a finished
 * run still matches the engine's view and the set of visible segments.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.GroupType;
import se.pridatra.android.client.opengl.objects.Node;
import se.pridatra.android.client.opengl.objects.RouteObject;
import se.pridatra.android.client.opengl.objects.TrafficLines;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.gps.Core;
import se.pridatra.gps.Palette;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.model.RouteSegment;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.palette.api.AppServices;

/**
 * One instance handles one rebuild; the fields below are snapshots and scratch data owned by that
 * instance.
 */
final class RouteUpdateThread extends Thread {
	public RouteUpdateThread(NavigationGLEngine eng, float heading, float scale) {
		engine = eng;
		// this.heading still holds its field initializer 0f at this point, so headingChanged is
		// true exactly when the heading argument is nonzero.
		headingChanged = (heading != this.heading);
		this.heading = heading;
		this.scale = scale;
	}
	
	/**
	 * Compares the snapshot with the engine's live values: heading against engine.pixelScale and
	 * scale against engine.targetScale. Any difference means the view moved on and the work is
	 * stale.
	 */
	private boolean matchesViewState() {
		/* make sure we're still at the same state */
		if (engine.pixelScale != heading
			|| engine.targetScale != scale) {
			return false;
		}
		return true;
	}
	
	/**
	 * True only when the view snapshot still matches and recomputing the visible segment ids gives
	 * the same list as the last run stored in visibleSegments.
	 */
	public final boolean isRouteCurrent() {
		if (!matchesViewState()) {
			return false;
		}
		
		/* check if we have the same segments still visible */
		ArrayList<Integer> newVisible = collectVisibleSegments();
		if (newVisible.size() != visibleSegments.size()) {
			return false;
		}
		
		// The comparison is position by position, so the ids must come back in the same order.
		// collectVisibleSegments always adds them in ascending order.
		for (int i = 0, len = newVisible.size(); i < len; i++) {
			if (!newVisible.get(i).equals(visibleSegments.get(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Every exit from run passes through the finally block, including the early returns and any
	 * exception.
	 */
	@Override
	public final void run() {
		try {
			Node temp;
			// Modes not listed here build nothing, and only the finally check runs.
			switch (engine.mode) {
				case 2:
				case 3:
				case 5:
				case 11:
					Route leg = Core.getInstance().navigator.getRoute();
					
					if (leg != null) {
						// Leaving here skips every later step for these modes, including the
						// detour and the currentRoute update.
						if (leg.points == null || leg.getSegments() == null) {
							AppServices.logger.log("ERROR! shadePoints is NULL or getDestinations is NULL");
							return;
						}
						
						// When headingChanged is false, segmentPoints keeps its current value
						// (null on a fresh instance). buildSegmentedRoute then returns null and
						// the run ends at the check below.
						if (headingChanged) {
							segmentPoints = leg.getPolylines(heading);
						}
						// Stored so that isRouteCurrent can later compare a fresh computation
						// against this list.
						visibleSegments = collectVisibleSegments();
						
                        // The night colour is used when Palette.useAltPalette is set. Only the
                        // segments whose ids are in visibleSegments become geometry.
                        temp = buildSegmentedRoute("Main Route",
                                Application.getAppContext().getResources().getColor(
                                    Palette.useAltPalette ? R.color.COL_MAP_ROUTE_NIGHT : R.color.COL_MAP_ROUTE), segmentPoints,
                                visibleSegments);
						if (temp == null) {
							return;
						}
						// A final copy is needed so the anonymous Callable can capture it.
						final Node route = temp;
						
						// The old child is found by its name, so the new node must carry the same
						// name "Main Route". Otherwise old routes would pile up under routeNode.
						engine.post(new Callable<Object>() {
                            @Override
                            public Object call() {
                            	Spatial main = engine.routeNode.getChildByName("Main Route");
                            	if (main != null) {
                            		engine.routeNode.removeChild(main);
                            		engine.routeNode.addChild(route);
                            	} else {
                            		engine.routeNode.addChild(route);
                            	}
                            	engine.routeNode.dirty = true;
                            	return null;
                            }
                        });
						
						// The new container copies the scale and translation of the live node, so
						// the pins line up when the posted Callable replaces it.
						Node route_destinations = new Node(GroupType.ROUTE_DESTINATIONS);
						route_destinations.setLocalScale(engine.routeDestinationsNode.getLocalScale());
						route_destinations.setLocalTranslation(engine.routeDestinationsNode.getLocalTranslation());

						Vector<Object> dest = (leg.getSegments() != null) ? leg.getSegments() : new Vector<Object>();
						// Only Place entries become pins, and any other entry type is ignored.
						// Each pin gets the same rotation and a locked scale.
						for (Object point : dest) {
							if (point instanceof Place) {
								MapObject pin = new MapObject(10, point);
								pin.setLocalTranslation(engine.geoToWorld(((Place)point).position,pin.getLocalTranslation()));
								pin.setLocalRotation(new Rotation().toTransform(-1.570796f, 0f, 0f));
								pin.lockScale = true;
								route_destinations.addChild(pin);
							}
						}
						
						engine.currentLeg = leg;
						
						final Node destinations = route_destinations;
                        engine.post(new Callable() {
                            @Override
                            public Object call() {
                                engine.mapNode.removeChild(engine.routeDestinationsNode);
                                engine.routeDestinationsNode = destinations;
                                engine.mapNode.addChild(engine.routeDestinationsNode);
                                return null;
                            }
                        });
						
						// check traffic messages
						if (leg.getGuidance() != null && engine.settings.isTrafficEnabled()) {
							int nofGuidance = leg.getGuidance().entryCount();

							// Each guidance entry is matched against engine.trafficRoute using
							// TrafficMessage.equals. A match only refreshes the urgent flag. An
							// unmatched entry is appended, but only when trafficRoute exists.
							for (int idG = 0; idG < nofGuidance; idG++) {
								TrafficMessage newTraffic = leg.getGuidance().getEntry(idG);

								// check if we've already got this message...

								boolean trafficExists = false;
								if (engine.trafficRoute != null) {
									// entryCount() is read again on every pass, so an entry
									// appended earlier in this loop is found here. Equal
									// duplicates within one guidance list are therefore merged
									// rather than added twice.
									for (int idT = 0; idT < engine.trafficRoute.entryCount(); idT++) {
										TrafficMessage oldTraffic = engine.trafficRoute.getEntry(idT);
										if (newTraffic.equals(oldTraffic)) {
											// update flags of the known message
											oldTraffic.urgent = newTraffic.urgent;
											trafficExists = true;
											break;
										}
									}
								}
								if (!trafficExists && engine.trafficRoute != null) {
									engine.trafficRoute.addEntry(newTraffic);
								}
							}
						}
						engine.currentLeg = leg;
					}
					
					// This block runs whether or not a leg exists. It draws
					// engine.trafficHeader.points as a separate node named "Detour", which is
					// swapped by name just like the main route.
					if (engine.trafficHeader != null) {
						GeoPoint[] detour = engine.trafficHeader.points;
						int color = Application.getAppContext().getResources().getColor(
								        Palette.useAltPalette ? R.color.COL_MAP_ROUTE_DETOUR_1
								                              : R.color.COL_MAP_ROUTE_DETOUR_1);
						temp = buildRoute("Detour", color, detour);
						// A null result means the view changed during the build. The run stops,
						// and the finally block requests a refresh.
						if (temp == null) {
							AppServices.logger.log("route: Not valid no more!");
							return;
						}
						
						final Node route = temp;
						engine.post(new Callable<Object>() {
                            @Override
                            public Object call() {
                            	Spatial main = engine.routeNode.getChildByName("Detour");
                            	if (main != null) {
                            		engine.routeNode.removeChild(main);
                            		engine.routeNode.addChild(route);
                            	} else {
                            		engine.routeNode.addChild(route);
                            	}
                            	engine.routeNode.dirty = true;
                            	return null;
                            }
                        });
					}
					
					// Mode 2 never copies the leg's navigation into engine.currentRoute.
					if (engine.currentLeg != null && engine.mode != 2) {
						engine.currentRoute = engine.currentLeg.navigation;
					}
					
					break;
					
				case 6:
					leg = Core.getInstance().navigator.getRoute();
					
					// A rebuild happens when there is no current leg, when the navigator has a
					// route, or when the traffic route's speed differs from the heading snapshot.
					if (engine.currentLeg == null
						|| leg != null
						|| (engine.trafficRoute != null
						&& heading != engine.trafficRoute.speed)) {
						
						// The whole leg.points array is built as one node here, rather than only
						// the visible segments as in the other route modes.
						temp = buildRoute("Main Route",
						        Application.getAppContext().getResources().getColor(
						            Palette.useAltPalette ? R.color.COL_MAP_ROUTE_NIGHT : R.color.COL_MAP_ROUTE), leg.points);
						if (temp == null) {
							return;
						}
						
						final Node route = temp;
						
						Node route_destinations = new Node(GroupType.ROUTE_DESTINATIONS);
						route_destinations.setLocalScale(engine.routeDestinationsNode.getLocalScale());
						route_destinations.setLocalTranslation(engine.routeDestinationsNode.getLocalTranslation());
						
						for (Object point : leg.getSegments()) {
							if (point instanceof Place) {
								MapObject pin = new MapObject(10, point);
								pin.setLocalTranslation(engine.geoToWorld(((Place) point).position, pin.getLocalTranslation()));
								pin.setLocalRotation(new Rotation().toTransform(-1.570796f, 0f, 0f));
								pin.lockScale = true;
								route_destinations.addChild(pin);
							}
						}
						
						engine.currentLeg = leg;
						
						final Node destinations = route_destinations;
						// A single Callable swaps both the main route and the destination node,
						// and then closes the guidance progress dialog if it is showing.
						engine.post(new Callable<Object>() {
                            @Override
                            public Object call() {
                            	Spatial main = engine.routeNode.getChildByName("Main Route");
                            	if (main != null) {
                            		engine.routeNode.removeChild(main);
                            		engine.routeNode.addChild(route);
                            	} else {
                            		engine.routeNode.addChild(route);
                            	}
                            	engine.mapNode.removeChild(engine.routeDestinationsNode);
								engine.routeDestinationsNode = destinations;
								engine.mapNode.addChild(engine.routeDestinationsNode);
                            	engine.routeNode.dirty = true;
								if (GuidanceActivity.progressDialog != null && GuidanceActivity.progressDialog.isShowing()) {
									GuidanceActivity.progressDialog.dismiss();
								}
                            	return null;
                            }
                        });
						
						engine.currentLeg = leg;
					}
					
					break;
					
				case 9:
					if (engine.selectedRoute != null && engine.selectedRoute.segments != null) {
						int color = Application.getAppContext().getResources().getColor(R.color.COL_MAP_ROUTE);
						// Each segment becomes its own node named "Main Route" and is added
						// without removing any earlier child. Several children can therefore share
						// that name.
						for (RouteSegment part : engine.selectedRoute.segments) {
							temp = buildRoute("Main Route", color, part.points);
							// Returning here leaves the Callables already posted for earlier
							// segments in place.
							if (temp == null) {
								return;
							}
							final Node route = temp;
							engine.post(new Callable<Object>() {
	                            @Override
	                            public Object call() {
	                            	engine.routeNode.addChild(route);
	                            	engine.routeNode.dirty = true;
	                            	return null;
	                            }
	                        });
						}
						
						Node route_destinations = new Node(GroupType.ROUTE_DESTINATIONS);
						route_destinations.setLocalScale(engine.routeDestinationsNode.getLocalScale());
						route_destinations.setLocalTranslation(engine.routeDestinationsNode.getLocalTranslation());
						
						// Mode 9 places one pin, at the selected route's destination, instead of
						// one pin per Place.
						MapObject pin = new MapObject(engine.selectedRoute.destination, 10, engine.selectedRoute.destination);
						pin.setLocalTranslation(engine.geoToWorld(engine.selectedRoute.destination,pin.getLocalTranslation()));
						pin.setLocalRotation(new Rotation().toTransform(-1.570796f, 0f, 0f));
						pin.lockScale = true;
						route_destinations.addChild(pin);
						
						final Node destinations = route_destinations;
						engine.post(new Callable() {
                            @Override
                            public Object call() {
                            	engine.mapNode.removeChild(engine.routeDestinationsNode);
								engine.routeDestinationsNode = destinations;
								engine.mapNode.addChild(engine.routeDestinationsNode);
								engine.routeNode.dirty = true;
                            	return null;
                            }
                        });
					}
					
					break;
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, and the finally block still runs.
			Log.w("NavigationGLEngine", "Error in UpdateRoute thread (NavigationGLEngine)", e);
		} finally {
			// The refresh is requested only when the engine's pixelScale or targetScale no longer
			// equals the snapshot, which is the case each builder abandons on.
			if (!matchesViewState()) {
				engine.refreshRouteNode();
			}
		}
	}
	
	/**
	 * Returns the ids of segments whose first point lies close enough to the engine's centre. The
	 * result is empty when segmentPoints is null.
	 */
	private ArrayList<Integer> collectVisibleSegments() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		if (segmentPoints != null) {
			int nofSegments = segmentPoints.length;
			
			for (int id = 0; id < nofSegments; id++) {
				// Entries 0 and 1 of each segment's float array are taken as that segment's
				// reference GeoPoint.
				GeoPoint center = new GeoPoint(segmentPoints[id][0], segmentPoints[id][1]);
				engine.geoToWorld(center, pointA);
				engine.geoToWorld(engine.getCenter(), pointB);
				// Example: on a 1080 by 1920 screen the limit is 1080 + 1920 + 27000 = 30000. A
				// segment at a distance of 29500 is kept and one at 30500 is skipped.
				float dist = pointA.distanceTo(pointB);
				
				// keep segments within the screen size plus a fixed margin
				if (dist < engine.screenHeight + engine.screenWidth + 27000) {
					if (AppConfig.debug) {
						Log.d("NavigationGLEngine", "Added segment " + id + " distance " + dist);
					}
					result.add(Integer.valueOf(id));
				} else if (AppConfig.debug) {
					Log.d("NavigationGLEngine", "Skipped " + id + " distance " + dist);
				}
			}
		}
		return result;
	}
	
	/**
	 * points must be non-null and hold at least one element, because both points.length and
	 * points[0] are read.
	 */
	private Node buildRoute(String name, int color, GeoPoint[] points) {
		Node result = new Node(name);
		float unit = Application.getAppContext().getResources().getDisplayMetrics().density;
		
		RouteObject routePart = new RouteObject(points, 0, points.length - 1, heading, unit,
		        color, engine.targetScale, TrafficLines.MODE_THIRD);
		// engine.scratchOffset is used as the output vector for the world position of the first
		// point.
		routePart.setLocalTranslation(engine.geoToWorld(points[0], engine.scratchOffset));
		routePart.setLocalRotation(new Rotation().toTransform(0.0015707961f, 0f, 0f));
		// This is checked after the costly RouteObject construction. Returning null drops geometry
		// that was built for a view that no longer applies.
		if (!matchesViewState()) {
			return null;
		}
		result.addChild(routePart);
		
		return result;
	}
	
	/**
	 * Returns null when shadePoints is null, and an empty node when visible is empty. Each id in
	 * visible must be a valid row index of shadePoints.
	 */
	private Node buildSegmentedRoute(String name, int color, float[][] shadePoints, ArrayList<Integer> visible) {
		Node result = new Node(name);
		
		if (shadePoints == null) {
			return null;
		}
		
		float unit = Application.getAppContext().getResources().getDisplayMetrics().density;
		if (AppConfig.debug) {
			Log.d("NavigationGLEngine", "createPolyline: nof segments " + visible.size());
		}
		for (Integer id : visible) {
			GeoPoint center = new GeoPoint(shadePoints[id][0], shadePoints[id][1]);
			
			if (AppConfig.debug) {
				Log.d("NavigationGLEngine", "createPolyline: Creating route from segment " + id + " to " + shadePoints[id].length);
			}
			// Unlike buildRoute, the end argument here is the full array length rather than length
			// minus one.
			RouteObject routePart = new RouteObject(shadePoints[id], 0, shadePoints[id].length, heading, unit,
			        color, engine.targetScale, TrafficLines.MODE_THIRD);
			routePart.setLocalTranslation(engine.geoToWorld(center, engine.scratchOffset));
			routePart.setLocalRotation(new Rotation().toTransform(0.0015707961f, 0f, 0f));
			if (!matchesViewState()) {
				return null;
			}
			result.addChild(routePart);
			
			// In debug builds a marker is added at each segment's reference point to show where
			// the segments start.
			if (AppConfig.debug) {
				GeoPoint test = new GeoPoint(shadePoints[id][0], shadePoints[id][1]);
				Place place = new Place();
				place.position = test;
				MapObject dest = new MapObject(test, 10, test);
				dest.setLocalTranslation(engine.geoToWorld(test, dest.getLocalTranslation()));
				dest.setLocalRotation(new Rotation().toTransform(-1.570796f, 0f, 0f));
				dest.lockScale = true;
				result.addChild(dest);
			}
			
			// The view is checked again after the debug marker, so the loop stops as soon as it
			// can.
			if (!matchesViewState()) {
				return null;
			}
		}
		
		return result;
	}
	
	/**
	 * Holds one float array per route segment, as returned by Route.getPolylines for the heading.
	 */
	private float[][] segmentPoints = null;
	/**
	 * The ids selected by the last run, kept for isRouteCurrent.
	 */
	private ArrayList<Integer> visibleSegments = new ArrayList<Integer>();
	
	/**
	 * heading and scale form the snapshot that matchesViewState compares with engine.pixelScale
	 * and engine.targetScale.
	 */
	private float heading = 0f;
	private boolean headingChanged = false;
	private float scale = 0f;
	
	/**
	 * pointA and pointB are scratch vectors reused by collectVisibleSegments to avoid allocating
	 * new vectors for each segment.
	 */
	private Vector3 pointA = new Vector3();
	private Vector3 pointB = new Vector3();
	
	final NavigationGLEngine engine;
};
