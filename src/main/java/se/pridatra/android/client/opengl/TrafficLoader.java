/*
 * Builds the traffic layer of the map off the main thread and then swaps it into the engine's
 * scene graph. doInBackground calls buildTraffic, which reads the engine's trafficRoute messages
 * and layers. It turns them into line objects, incident markers, flow line containers and flow
 * speed signs, sorts them into staging groups by importance, and then flattens those groups into
 * one new incidents node and one new flow node. It also redraws the navigator's route, with its
 * own speed signs, into routeFlows. onPostExecute checks that the result still matches the
 * engine's current pixelScale. It then posts a callable that creates buffers and replaces the
 * engine's incidents, flow and route flow nodes in mapNode. Otherwise it asks the engine for fresh
 * traffic info covering the visible screen.
 */
package se.pridatra.android.client.opengl;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.android.client.opengl.objects.GroupType;
import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.MapObjectBase;
import se.pridatra.android.client.opengl.objects.Node;
import se.pridatra.android.client.opengl.objects.RouteObject;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.android.client.opengl.objects.TrafficLineContainer;
import se.pridatra.android.client.opengl.objects.TrafficLines;
import se.pridatra.gps.Core;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.DirectedPoint;
import se.pridatra.tiles.OffsetLine;
import se.pridatra.tiles.OutlinePath;
import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.Section;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.util.Utils;

/**
 * AsyncTask instances run once, so the counters, start time and routeFlows are per-run state. It
 * is written in the background and read later in onPostExecute.
 */
final class TrafficLoader extends AsyncTask<Object, Void, ArrayList<Spatial>>
{
	/**
	 * Counts incident markers placed; it is only logged, together with lineCount, which counts the
	 * offset outline lines built.
	 */
	int trafficItemCount = 0;
	int lineCount = 0;
	/**
	 * Set when building starts, so the final log can report how long the build took.
	 */
	long startTimeMillis = 0;
	/**
	 * Caps the flow speed signs made from section lines; signs on the navigator's route are not
	 * counted against it.
	 */
	private int maxFlowSigns = 40;
	/**
	 * Filled during the background run and attached to the map as the new routeFlowsNode
	 * after a successful swap.
	 */
	Node routeFlows = new Node(GroupType.ROUTE_FLOWS);
	/**
	 * All inputs (route, scales, flags) and outputs (the swapped nodes) pass through this engine's
	 * fields.
	 */
	final NavigationGLEngine engine;

	TrafficLoader(NavigationGLEngine engine)
	{
		this.engine = engine;
	}

	@Override
	protected final ArrayList<Spatial> doInBackground(Object... args)
	{
		// The arguments are ignored; everything is read from the engine.
		return buildTraffic();
	}

	@Override
	protected final void onCancelled(ArrayList<Spatial> result)
	{
		// A cancelled run leaves the current traffic nodes in place and only detaches
		// the animator from those that exist.
		detachAnimator();
	}

	/** Detaches the animator from the traffic nodes that exist; either may be null. */
	private void detachAnimator()
	{
		// Either node may not have been built yet, so each removal is guarded separately.
		if (engine.trafficIncidentsNode != null)
		{
			engine.trafficIncidentsNode.removeChild(engine.animator);
		}
		if (engine.trafficFlowsNode != null)
		{
			engine.trafficFlowsNode.removeChild(engine.animator);
		}
	}

	@Override
	protected final void onPostExecute(final ArrayList<Spatial> list)
	{
		// The result is applied if there is no trafficRoute, or if its speed still equals the
		// engine's pixelScale (no zoom change since the build), or in mode 6. Otherwise the else
		// branch requests new data.
		if (engine.trafficRoute == null || engine.trafficRoute.speed == engine.pixelScale || engine.mode == 6)
		{
			if (AppConfig.loggingEnabled)
			{
				Log.d("NavigationGLEngine", "Updating with trafficlist: current pixPerLon is " + engine.pixelScale + " and traffic list ppl is "
						+ (engine.trafficRoute != null ? engine.trafficRoute.speed : "not set"));
			}
			// An uninitialized engine drops the result without touching any node.
			if (!engine.initialized)
			{
				return;
			}
			// A null list means buildTraffic discarded its work or never built anything, so the
			// current nodes stay and only the animator is detached.
			if (list == null || engine.trafficIncidentsNode == null)
			{
				detachAnimator();
				return;
			}

			// Buffer creation and the node swap are handed to engine.post rather than done here,
			// so both happen together wherever the engine runs its posted work.
			engine.post(new Callable<Object>()
			{
				@Override
				public Object call()
				{
					Node trafficIncident = null;
					Node trafficFlow = null;

					for (Spatial spatial : list)
					{
						// Flow line containers are also children of the new flow node, so creating
						// their buffers here readies them before that node is attached.
						if (spatial instanceof TrafficLineContainer)
						{
							((TrafficLineContainer) spatial).createBuffers();
						}
						else if (spatial instanceof Node)
						{
							// A Node named like the TRAFFIC_INCIDENTS group is taken as the new
							// incidents node; any other Node in the list is taken as the flow
							// node.
							if (((Node) spatial).getName().equals(GroupType.TRAFFIC_INCIDENTS.name()))
							{
								trafficIncident = (Node) spatial;
							}						
							else
							{
								trafficFlow = (Node) spatial;
							}
						}
					}

					// The old nodes are detached from mapNode and from the animator before the
					// fields are reassigned; otherwise they would stay in the map after their
					// fields no longer reference them.
					if (trafficIncident != null || trafficFlow != null)
					{						
						engine.mapNode.removeChild(engine.trafficIncidentsNode);
						engine.mapNode.removeChild(engine.trafficFlowsNode);
						engine.mapNode.removeChild(engine.routeFlowsNode);
						engine.trafficIncidentsNode.removeChild(engine.animator);
						engine.trafficFlowsNode.removeChild(engine.animator);
						engine.routeFlowsNode.removeChild(engine.animator);
						engine.trafficIncidentsNode = trafficIncident; 
						engine.trafficFlowsNode = trafficFlow;
						// This loader's routeFlows replaces the engine's route flow node even when
						// no route was drawn into it, leaving an empty node.
						engine.routeFlowsNode = routeFlows;

						if (AppConfig.loggingEnabled)
						{
							Log.d("NavigationGLEngine", "Attaching traffic incidents " + engine.trafficIncidentsNode + " flow: "
									+ engine.trafficFlowsNode + " route flows: " + engine.routeFlowsNode);
						}

						engine.mapNode.addChild(engine.trafficIncidentsNode);
						engine.mapNode.addChild(engine.trafficFlowsNode);
						engine.mapNode.addChild(engine.routeFlowsNode);
					}
					return null;
				}
			});

			if (AppConfig.loggingEnabled)
			{
				Log.d("NavigationGLEngine", "Traffic items: " + trafficItemCount + " lines: " + lineCount);
			}

			// Records the hash of the trafficRoute that was applied under the key "Traffic".
			if (engine.trafficRoute != null)
			{
				engine.updateTimestamps.put("Traffic", engine.trafficRoute.hashCode());
			}
		}
		else
		{
			if (AppConfig.loggingEnabled)
			{
				Log.d("NavigationGLEngine", "NOT updating: current pixPerLon is " + engine.pixelScale + " and traffic list ppl is "
						+ engine.trafficRoute.speed);
			}

			// The bounding box spans the screen corners (0,0) and (screenWidth, screenHeight), so
			// the new request covers exactly the visible area at the current scale.
			BoundingBox bbox = new BoundingBox();
			bbox.extend(engine.screenToGeo(0, 0, false));
			bbox.extend(engine.screenToGeo(engine.screenWidth, engine.screenHeight, false));

			// No new request is made while the map is being panned.
			if (!engine.isPanning())
			{
				engine.requestTrafficInfo(bbox, engine.panning);
			}
		}
	}

	@Override
	protected final void onProgressUpdate(Void[] values)
	{
	}

	private ArrayList<Spatial> buildTraffic()
	{
		ArrayList<Spatial> trafficList;
		// The new nodes copy translation and parent from the current nodes, so nothing is built
		// until those nodes exist.
		if (engine.trafficIncidentsNode != null || engine.trafficFlowsNode != null)
		{
			// Traffic is built only above a pixelScale of 40.96, when traffic is allowed and a
			// trafficRoute exists. At exactly 40.96 this test fails and the else branch runs.
			if (!(engine.pixelScale <= 40.96f) && engine.allowTraffic && engine.trafficRoute != null)
			{
				if (AppConfig.loggingEnabled)
				{
					Log.d("NavigationGLEngine", "Starting to generate traffic");
				}
				startTimeMillis = System.currentTimeMillis();

				Node newTrafficNode = new Node(GroupType.TRAFFIC_INCIDENTS);
				Node newTrafficFlowNode = new Node(GroupType.TRAFFIC_FLOWS);
				Node trafficIncidentNodeLowi = new Node("TrafficIncidentNodeLowi");
				Node trafficIncidentNodeMedi = new Node("TrafficIncidentNodeMedi");
				Node trafficIncidentNodeHighi = new Node("TrafficIncidentNodeHighi");

				Node trafficFlowNodeLowf = new Node("TrafficFlowNodeLowf");
				Node trafficFlowNodeMedf = new Node("TrafficFlowNodeMedf");
				Node trafficFlowNodeHighf = new Node("TrafficFlowNodeHighf");

				Node trafficFlowNodeLowd = new Node("TrafficFlowNodeLowd");
				Node trafficFlowNodeMedd = new Node("TrafficFlowNodeMedd");
				Node trafficFlowNodeHighd = new Node("TrafficFlowNodeHighd");

				// These staging groups are emptied at the end in array order. For example, every
				// low-importance line ends up in newTrafficNode before the medium and high ones,
				// and lines come before incident markers.
				Node[] nodesD = new Node[] { trafficFlowNodeLowd, trafficFlowNodeMedd, trafficFlowNodeHighd, trafficIncidentNodeLowi,
						trafficIncidentNodeMedi, trafficIncidentNodeHighi };

				Node[] nodesF = new Node[] { trafficFlowNodeLowf, trafficFlowNodeMedf, trafficFlowNodeHighf };

				trafficList = new ArrayList<Spatial>();

				try
				{
					// Staging nodes take the current nodes' translation and parent so that
					// geoToWorld positions match the existing map placement.
					newTrafficNode.setLocalTranslation(engine.trafficIncidentsNode.getLocalTranslation());
					newTrafficNode.setParent(engine.trafficIncidentsNode.getParent());

					newTrafficFlowNode.setLocalTranslation(engine.trafficFlowsNode.getLocalTranslation());
					newTrafficFlowNode.setParent(engine.trafficFlowsNode.getParent());

					routeFlows.setLocalTranslation(engine.trafficIncidentsNode.getLocalTranslation());
					routeFlows.setParent(engine.trafficIncidentsNode.getParent());

					for (Node node : nodesD)
					{
						node.setLocalTranslation(engine.trafficIncidentsNode.getLocalTranslation());
						node.setParent(engine.trafficIncidentsNode.getParent());
					}

					for (Node node : nodesF)
					{
						node.setLocalTranslation(engine.trafficFlowsNode.getLocalTranslation());
						node.setParent(engine.trafficFlowsNode.getParent());
					}

					// Cancellation is checked once per message, so a cancelled run stops between
					// messages.
					for (int mi = 0; mi < engine.trafficRoute.entryCount() && !isCancelled(); ++mi)
					{
						TrafficMessage tm = engine.trafficRoute.getEntry(mi);

						OutlinePath[] outlines = tm.segments;

						// Messages of kind 9 get neither outline lines nor markers.
						if (tm.kind != 9 && outlines != null)
						{
							for (OutlinePath path : outlines)
							{
								MapObjectBase copy = new TrafficLines("Traffic Message Spread", tm, 0.0f);
								// The offset path is flattened into latitude/longitude pairs. For
								// example, three points give [lat0, lon0, lat1, lon1, lat2, lon2].
								OutlinePath offsetPath = path.offset(engine.pixelScale, tm.permanent);
								float[] fa = new float[offsetPath.positions.length * 2];
								for (int i = 0; i < offsetPath.positions.length; ++i)
								{
									GeoPoint p = offsetPath.positions[i]; 
									fa[(i * 2)] = p.latitude; 
									fa[((i * 2) + 1)] = p.longitude;
								}

								lineCount++;

								((TrafficLines) copy).build(fa, engine.pixelScale, GLEngine.context.getResources().getDisplayMetrics().density,
										path.color, path.strokeWidth, TrafficLines.MODE_FIRST);

								// The line is placed at the world position of its own origin, so
								// its vertices are relative to that origin.
								copy.setLocalTranslation(engine.geoToWorld(((TrafficLines) copy).origin,
										copy.getLocalTranslation()));
								copy.applyTransform(new Rotation().fromAngles(0.0015707961f, 0.0f, 0.0f));

								// Importance above 2 goes to high, exactly 2 to medium, and 1 or
								// less to low. insertChild at index 0 puts later messages first
								// within a group.
								if (tm.importance > 2)
								{
									trafficFlowNodeHighd.insertChild(0, copy);
								}
								else if (tm.importance > 1)
								{
									trafficFlowNodeMedd.insertChild(0, copy);
								}
								else
								{
									trafficFlowNodeLowd.insertChild(0, copy);
								}
							}
						}

						if (tm.kind != 9)
						{
							DirectedPoint[] pos = tm.points;

							if (pos != null)
							{
								if (tm.segments != null)
								{
									// Markers move sideways by half the message's max level, to
									// the opposite side for permanent messages. For example, a max
									// level of 6 gives an offset of 3, or -3 when permanent. The
									// shift happens only when the message has segments.
									float offset1px = tm.getMaxLevel() / 2.0f;

									if (tm.permanent)
									{
										offset1px *= -1;
									}

									pos = DirectedPoint.getOffsettedPositions(pos, 0, pos.length, engine.pixelScale, offset1px);
								}

								for (int pi = 0, pl = pos.length; pi < pl; ++pi)
								{
									DirectedPoint p = pos[pi];
									MapObjectBase location = new MapObject(p, 4, tm);

									location.setLocalTranslation(engine.geoToWorld(p, location.getLocalTranslation()));
									// A rotation of about -90 degrees about the first axis turns
									// the marker from the map plane into model orientation; the
									// same rotation is used later as mapToModel.
									location.applyTransform(new Rotation().fromAngles(-1.570796f, 0.0f, 0.0f));

									location.lockScale = true;
									if (tm.importance > 2)
									{
										trafficIncidentNodeHighi.addChild(location);
									}
									else if (tm.importance > 1)
									{
										trafficIncidentNodeMedi.addChild(location);
									}
									else
									{
										trafficIncidentNodeLowi.addChild(location);
									}
									trafficItemCount++;

									// When trafficRoute.index is not -1, each message gets a
									// marker only at its first point.
									if (engine.trafficRoute.index != -1)
									{
										break;
									}
								}
							}
						}
					}

					float density = GLEngine.context.getResources().getDisplayMetrics().density;

					// Each container takes its own level (1, 2 or 3) from the same layers, so a
					// layer's lines end up in the matching low, medium or high flow group.
					TrafficLineContainer trafficFlowLow = new TrafficLineContainer("Traffic flow", engine, 60);
					TrafficLineContainer trafficFlowMedium = new TrafficLineContainer("Traffic flow", engine, 30);
					TrafficLineContainer trafficFlowHigh = new TrafficLineContainer("Traffic flow", engine, 15);

					int nofFlowSpeedSigns = 0;
					int possibleNofFlowSpeedSigns = 0;
					Vector3 pos = new Vector3();

					final Rotation mapToModel = new Rotation().fromAngles(-1.570796f, 0.0f, 0.0f);

					trafficFlowLow.buildGeometry(engine.trafficRoute.getLayers(), 1, engine.pixelScale, 1);
					trafficFlowMedium.buildGeometry(engine.trafficRoute.getLayers(), 2, engine.pixelScale, 1);
					trafficFlowHigh.buildGeometry(engine.trafficRoute.getLayers(), 3, engine.pixelScale, 1);

					ArrayList<OffsetLine> offsetLines = new ArrayList<OffsetLine>();
					int j = 0;

					// Only lines from layers with typeCode above 1 become sign candidates. Each
					// line gets a link back to its section so that the loop below can read
					// magnitude, negative and typeCode.
					for (j = 0; j < engine.trafficRoute.layerCount(); j++)
					{
						Section s = engine.trafficRoute.getLayer(j);
						if (s.typeCode > 1)
						{
							for (int i = 0; i < s.lines.length; i++)
							{
								s.lines[i].sections = s;
								offsetLines.add(s.lines[i]);
							}
						}
					}

					// Sorting is by descending startIndex; for example, a line starting at index
					// 10 comes before one starting at 4.
					Collections.sort(offsetLines, new Comparator<Object>()
					{
						@Override
						public int compare(Object o1, Object o2)
						{
							OffsetLine sl1 = (OffsetLine) o1;
							OffsetLine sl2 = (OffsetLine) o2;
							return -sl1.startIndex + sl2.startIndex;
						}
					});

					// Stops once maxFlowSigns signs have been placed, when the run is cancelled,
					// or when the lines run out.
					for (j = 0; j < offsetLines.size() && !isCancelled() && nofFlowSpeedSigns < maxFlowSigns; j++)
					{
						OffsetLine offsetLine = offsetLines.get(j);

						Section section = offsetLine.sections;

						// The sign sits half the section's magnitude off the line, negated for
						// negative sections; a magnitude of 8 gives 4 or -4.
						float offset = section.magnitude / 2.0f;

						if (section.negative)
						{
							offset *= -1.0f;
						}

						int typeCode = section.typeCode;

						if (engine.targetScale > 1200 && typeCode > 1)
						{
							int nofCoords = offsetLine.coords.length;

							float dist = 0.0f;
							// Coordinates are flat pairs, so c steps by 2 and sums each
							// consecutive pair distance. For example, 6 values give c = 0 and 2,
							// which is two segments covering all three points.
							for (int c = 0; c < nofCoords - 3; c += 2)
							{
								dist += GeoPoint.distanceBetween(offsetLine.coords[c], offsetLine.coords[c + 1], offsetLine.coords[c + 2],
										offsetLine.coords[c + 3]);
							}

							// A line is skipped when it is under 500 long at any scale, or under
							// 3000 while targetScale is below 2650. At targetScale 2000 a
							// 2000-long line is skipped; at 3000 it is kept.
							if (dist < 500 || engine.targetScale < 2650 && dist < 3000)
							{
								continue;
							}

							// The sign goes at the midpoint of the offset line. The candidate
							// counter also includes signs later suppressed for being too close to
							// another.
							GeoPoint mp = GeoPoint.midpointOf(offsetLine.getOffsetCoordinates(engine.pixelScale, offset));

							possibleNofFlowSpeedSigns++;
							pos = engine.geoToWorld(mp, pos);

							boolean doNotDisplay = false;

							// Existing signs live in the high-severity incident group, so new ones
							// are spaced against those within twice scaleFactor (a marker's size).
							List<Spatial> children = trafficIncidentNodeHighi.getChildren();

							// Skip the sign when another speed sign is already close by
							for (Spatial spatial : children)
							{									
								// The cast holds because this group only receives MapObjects in
								// this method; type 11 is the value given to flow speed signs
								// here.
								boolean cond = ((MapObject) spatial).getType() == 11
										&& spatial.getLocalTranslation().distanceTo(pos) < engine.scaleFactor * 2;

								if (cond)
								{
									doNotDisplay = true;
									break;
								}
							}

							if (!doNotDisplay)
							{
								// The sign carries the section's typeCode and the line's endIndex,
								// and starts hidden.
								MapObject flowSpeedSign = new MapObject(mp, 11, new short[] { (short) typeCode, offsetLine.endIndex },
										"Flow Speed Sign");
																						
								flowSpeedSign.setLocalTranslation(pos);
								flowSpeedSign.applyTransform(mapToModel);

								flowSpeedSign.lockScale = true;
								flowSpeedSign.setVisible(false);

								nofFlowSpeedSigns++;
								trafficIncidentNodeHighi.addChild(flowSpeedSign);
							}
						}
					}

					// A container is used only if it produced segments. Adding it to trafficList
					// lets onPostExecute create its buffers, and inserting it into its group
					// places it under the new flow node.
					if (trafficFlowLow.getSegments().size() > 0)
					{
						trafficFlowLow.setLocalTranslation(engine.geoToWorld(trafficFlowLow.origin, trafficFlowLow.getLocalTranslation()));
						trafficFlowLow.applyTransform(new Rotation().fromAngles(0.0015707961f, 0.0f, 0.0f));
						trafficList.add(trafficFlowLow);
						trafficFlowNodeLowf.insertChild(0, trafficFlowLow);
					}

					if (trafficFlowMedium.getSegments().size() > 0)
					{
						trafficFlowMedium.setLocalTranslation(engine.geoToWorld(trafficFlowMedium.origin, trafficFlowMedium.getLocalTranslation()));
						trafficFlowMedium.applyTransform(new Rotation().fromAngles(0.0015707961f, 0.0f, 0.0f));
						trafficList.add(trafficFlowMedium);
						trafficFlowNodeMedf.insertChild(0, trafficFlowMedium);
					}

					if (trafficFlowHigh.getSegments().size() > 0)
					{
						trafficFlowHigh.setLocalTranslation(engine.geoToWorld(trafficFlowHigh.origin, trafficFlowHigh.getLocalTranslation()));
						trafficFlowHigh.applyTransform(new Rotation().fromAngles(0.0015707961f, 0.0f, 0.0f));
						trafficList.add(trafficFlowHigh);
						trafficFlowNodeHighf.insertChild(0, trafficFlowHigh);
					}

					// Draw the route again on top of the traffic flow
					if (Core.getInstance().navigator.getRoute() != null
							&& Core.getInstance().navigator.getRoute().getGuidance() != null
							&& Core.getInstance().navigator.getRoute().getGuidance().shapes != null && !isCancelled())
					{
						final Route route = Core.getInstance().navigator.getRoute();
						RoadSegment[] roadSegments = route.getGuidance().shapes;
						// Sorts the guidance's own shapes array in place, longest first by route
						// distance. For example, a segment from distance 200 to 1200 (length 1000)
						// precedes one of length 500. Because of this order, longer segments'
						// route objects are already in routeFlows when shorter segments check for
						// room.
						Arrays.sort(roadSegments, new Comparator<Object>()
						{
							@Override
							public int compare(Object o1, Object o2)
							{
								RoadSegment r1 = (RoadSegment) o1;
								RoadSegment r2 = (RoadSegment) o2;

								int rr1 = (int) (route.getPoint(r1.endIndex).distance - route.getPoint(r1.startIndex).distance);
								int rr2 = (int) (route.getPoint(r2.endIndex).distance - route.getPoint(r2.startIndex).distance);
								return rr2 - rr1;
							}
						});

						GeoPoint mp = null;
						MapObject flowSpeedSign = null;
						// Density is raised to at least 1 before route objects use it.
						if (density < 1.0f)
						{
							density = 1.0f;
						}

						Rotation rot = new Rotation().fromAngles(0.0015707961f, 0.0f, 0.0f);

						ArrayList<MapObject> tempSp = new ArrayList<MapObject>();

						for (RoadSegment rs : roadSegments)
						{
							// startIndex and endIndex are both included; for example, start 5 and
							// end 9 give 5 points and 10 floats.
							int n = rs.endIndex + 1 - rs.startIndex;
							float[] coord = new float[n * 2];

							for (int pointIndex = 0; pointIndex < n; pointIndex++)
							{
								mp = route.points[rs.startIndex + pointIndex];
								coord[pointIndex * 2] = mp.latitude;
								coord[(pointIndex * 2) + 1] = mp.longitude;
							}

							// A route sign is considered only when targetScale is above 1200 and
							// the segment's priority is above 1.
							if (engine.targetScale > 1200 && rs.priority > 1)
							{
								mp = GeoPoint.midpointOf(coord);

								possibleNofFlowSpeedSigns++;
								pos = engine.geoToWorld(mp, pos);

								boolean doNotDisplay = false;

								Node nodel = routeFlows;
								// Route objects and earlier signs already in routeFlows block a
								// new sign within 1.5 times scaleFactor. Signs are added only after
								// all segments, so they don't block one another.
								List<Spatial> childShit = nodel.getChildren();
								// Anything close by other than a non-speed-sign map object hides the sign
								for (Spatial object : childShit)
								{
									if ((!(object instanceof MapObject) || ((MapObject) object).getType() == 11)
											&& object.getLocalTranslation().distanceTo(pos) < engine.scaleFactor * 1.5)
									{
										doNotDisplay = true;
										break;
									}
								}

								if (!doNotDisplay)
								{
									// The formatted speed must parse as a short. A
									// NumberFormatException ends the try block, and the nodes
									// built so far are still returned.
									short speedLimit = Short.parseShort(Utils.formatSpeed(rs.getSpeed(), false));
									flowSpeedSign = new MapObject(mp, 11, new short[] { (short) rs.priority, speedLimit }, "Flow Speed Sign");
									flowSpeedSign.setLocalTranslation(pos);
									flowSpeedSign.applyTransform(mapToModel);
									flowSpeedSign.lockScale = true;
									tempSp.add(flowSpeedSign);
								}
							}

							// Every segment gets a route object whether or not it got a sign.
							RouteObject so = new RouteObject(route.points, rs.startIndex, rs.endIndex, engine.pixelScale,
									density, rs.extra, engine.targetScale, TrafficLines.MODE_FOURTH);

							so.setLocalTranslation(engine.geoToWorld(route.points[rs.startIndex], so.getLocalTranslation()));
							so.applyTransform(rot);

							routeFlows.addChild(so);
						}

						for (MapObject fs : tempSp)
						{
							routeFlows.addChild(fs);
						}
					}

					// Work is discarded if the zoom changed during the build or the task was
					// cancelled, except in mode 6; the null result makes onPostExecute only detach
					// the animator.
					boolean cond = engine.trafficRoute.speed != engine.pixelScale || isCancelled();
					if (cond && engine.mode != 6)
					{
						if (AppConfig.loggingEnabled)
						{
							Log.w("NavigationGLEngine", "Threw away traffic list for " + engine.trafficRoute.speed);
						}
						return null;
					}
					if (AppConfig.loggingEnabled)
					{
						Log.d("NavigationGLEngine", "nofFlowSpeedSigns " + nofFlowSpeedSigns + " possibleNofFlowSpeedSigns "
								+ possibleNofFlowSpeedSigns);
					}

					// Each child's parent is cleared before it is added to the final node.
					for (Node node : nodesD)
					{
						for (int i = 0; i < node.getChildCount(); i++)
						{
							Spatial c = node.getChildAt(i);
							c.setParent(null);
							newTrafficNode.addChild(c);
						}
					}

					for (Node node : nodesF)
					{
						for (int i = 0; i < node.getChildCount(); i++)
						{
							Spatial c = node.getChildAt(i);
							c.setParent(null);
							newTrafficFlowNode.addChild(c);
						}
					}

					if (AppConfig.loggingEnabled)
					{
						Log.d("NavigationGLEngine", "totalmessages " + trafficItemCount + " totalines " + lineCount + " newTrafficNode "
								+ newTrafficNode.getChildCount() + " time " + (System.currentTimeMillis() - startTimeMillis));
					}
				}
				catch (Throwable t)
				{
					// A failure is only logged. The two new nodes are still returned with whatever
					// reached them, so a partial result can be swapped in.
					Log.w("NavigationGLEngine", "Failed to update traffic in background", t);
				}

				// The two nodes come after the flow containers in the list; onPostExecute tells
				// them apart by name, not by position.
				trafficList.add(newTrafficNode);
				trafficList.add(newTrafficFlowNode);
			}
			else
			{
				// Traffic is off or not zoomed in. The animator is detached from the traffic
				// nodes that exist and no list is returned.
				detachAnimator();
				// The route flow node is detached from the animator as well here, unlike in
				// onCancelled.
				engine.routeFlowsNode.removeChild(engine.animator);
				trafficList = null;
			}
		}
		else
		{
			// Without any current traffic node there is nothing to copy placement from, so no list
			// is built.
			trafficList = null;
		}
		return trafficList;
	}
}
