/*
 * Holds one parsed route: its node array, the node indexes of junctions, destinations and stops,
 * the segment list it covers, and live guidance state. read() decodes a binary stream into
 * junction events, each followed by delta-coded shape points. It then fills cumulative distances
 * and per-junction travel times and spreads descriptions, media and junction views back onto
 * nearby earlier junctions. Index getters resolve into the same points array, while offset counts
 * the segments already reached. Traffic guidance supplies incidents, addressed by node index, for
 * delay sums and next-incident lookups; release() drops the arrays so most getters fail
 * afterwards.
 */
package se.pridatra.route.guide;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceList;
import se.pridatra.util.Utils;
import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.TileData;

public final class Route
{
    public long timestamp;
    public String title = null, subtitle = null, code = null;
    /**
     * Nodes in route order: junction items sit at the indexes in junctionIndexes, plain shape
     * nodes between them.
     */
    public RouteNode[] points = null;
    /**
     * Node index of each junction, in stream order.
     */
    private int[] junctionIndexes = null;
    private int[] destinationIndexes = null;
    /**
     * Node index of each stop; slots below offset are left at 0 by read(), new stops fill from
     * offset on.
     */
    private int[] stopIndexes = null;
    /**
     * kind holds the constructor's destinationsRemaining argument; length is the summed travel
     * time from read(), totalDistance and totalLength the rounded sum of node gaps.
     */
    public int kind = 0, destinationCount = 0, version = 0, length = 0, totalDistance = 0, totalLength = 0;
    public boolean reversed = false;
    public int state = 0;
    public Place current = null;
    private Vector segments = null;
    /**
     * Count of segments already reached; the remaining-segment and current-stop getters start from
     * it.
     */
    private int offset = 0;
    public PlaceList navigation = null;
    private TileData guidance = null;
    public String message = null;
    public boolean finished = false, paused = false;
    public int lastIndex = -1;
    /**
     * Node-index span covered by incidents given to addAvoided; it is empty while maxDistance is
     * below minDistance.
     */
    private int minDistance = Integer.MAX_VALUE, maxDistance = -1;
    public int currentIndex = -1;
    public Hashtable attributes, extras;

    /**
     * References are stored as given, and null attribute or extra tables become empty ones. The
     * node, junction and destination arrays stay null until read() fills them.
     */
    public Route(Place current, Vector segments, int destinationsRemaining, int destinationCount, int offset, String currentSegment, boolean finished, Hashtable attributes, Hashtable extras, boolean reversed, int state)
    {
        this.current = current;
        this.kind = destinationsRemaining;
        this.destinationCount = destinationCount;
        this.segments = segments;
        this.offset = offset;
        this.message = currentSegment;
        this.finished = finished;
        this.attributes = attributes != null ? attributes : new Hashtable();
        this.extras = extras != null ? extras : new Hashtable();
        this.reversed = reversed;
        this.state = state;
    }

    public final void read(CountingDataInputStream dis) throws IOException
    {
        version = dis.readByte();

        title = dis.readString();
        subtitle = dis.readShortString();
        code = dis.readString();

        timestamp = dis.readLong();

        final int stopCount = dis.readByte();
        final int destinationCount = dis.readShort();
        final int junctionCount = dis.readShort();
        final int pointCount = dis.readInt();
        // Every junction is itself a node, so pointCount below junctionCount, or no junctions at
        // all, is rejected.
        if (stopCount < 0 || destinationCount < 0 || junctionCount <= 0 || pointCount < junctionCount)
            throw new IOException("Invalid route header");
        int destinationIndex = 0;
        // Stop slots for segments already passed keep 0; new stops are written from offset on.
        int stopIndex = offset;

        stopIndexes = new int[offset + stopCount];
        destinationIndexes = new int[destinationCount];
        junctionIndexes = new int[junctionCount];
        // Sized for the junctions only at first; storePoint grows it towards pointCount as shape
        // points arrive.
        points = new RouteNode[junctionCount];

        // One Speech object per distinct prompt text, so repeated prompts collect all their node
        // indexes.
        final Hashtable prompts = new Hashtable();

        int routeIndex = 0;

        for (short i = 0; i < junctionCount; i++)
        {
            int lat = dis.readInt();
            int lon = dis.readInt();

            final String name = dis.readString();

            // Shadows the offset field, which is why this.offset is used for the segment lookup
            // below.
            final byte offset = dis.readByte();
            // Raw bytes are doubled, e.g. 3 becomes 6.
            final int heightValue = dis.readByte() * 2;
            final int widthValue = dis.readByte() * 2;
            final int type = dis.read();

            final String highwayNumber = dis.readString();
            final String townName = dis.readString();

            final byte segmentIndex = dis.readByte();

            final byte mediaTypes = dis.readByte();
            // A negative length is rejected; zero means no media and no rank is read.
            if (mediaTypes < 0)
                throw new IOException("Invalid media length");
            final byte[] media = new byte[mediaTypes];
            dis.readFully(media);
            final MediaData mediaData = mediaTypes <= 0 ? null
                    : new MediaData(media, dis.readShort());

            JunctionView junctionView = null;
            // A present key adds a junction view, its priority read next, positioned at this
            // junction's node index.
            final String junctionKey = dis.readString();
            if (junctionKey != null)
            {
                junctionView = new JunctionView(junctionKey, dis.readShort());
                junctionView.position = routeIndex;
            }

            // On the doubled width, -2 becomes -1 and 4 becomes 5; other values are kept.
            final int height = widthValue == -2 ? -1 : widthValue == 4 ? 5
                    : widthValue;
            // Made when at least one of the two texts is present; the other may still be null.
            final String[] exits = highwayNumber != null || townName != null
                    ? new String[]{highwayNumber, townName} : null;

            Place segment = null;
            final int nextStopIndex;
            // A non-negative index makes this junction the stop of segment offset + segmentIndex,
            // stored in the next stop slot.
            if (segmentIndex >= 0)
            {
                if (this.offset + segmentIndex >= segments.size() || stopIndex >= stopIndexes.length)
                    throw new IOException("Segment index out of range");
                segment = (Place)segments.elementAt(this.offset + segmentIndex);
                stopIndexes[stopIndex] = routeIndex;
                nextStopIndex = stopIndex + 1;
            }
            else
                nextStopIndex = stopIndex;

            TrafficEvent item = null;
            // Type 52 yields a bare TrafficEvent with no prompt and no destination slot. Any other
            // type reads a prompt, hands the stream to RoadEvent's constructor for more fields,
            // and takes the next destination slot.
            if (type == 52)
                item = new TrafficEvent(lat, lon, name, offset, heightValue, height, exits, i,
                        destinationIndex, stopIndex, segment);
            else
            {
                final String prompt = dis.readShortString();
                final RoadEvent roadSign = new RoadEvent(lat, lon, name, offset, heightValue, height, exits, i,
                        destinationIndex, stopIndex, segment, type, dis);
                item = roadSign;
                if (prompt != null)
                {
                    Speech speech = (Speech)prompts.get(prompt);
                    if (speech == null)
                    {
                        speech = new Speech(prompt);
                        prompts.put(prompt, speech);
                    }
                    speech.addRequest(routeIndex);
                    roadSign.setSpeech(speech);
                }
                // More non-52 junctions than the header's destination count fail here instead of
                // overrunning the array.
                if (destinationIndex >= destinationIndexes.length)
                    throw new IOException("Destination index out of range");
                destinationIndexes[destinationIndex++] = routeIndex;
            }

            item.category = mediaData;
            item.details = junctionView;
            // Most recent stop slot filled up to and including this junction.
            item.duration = nextStopIndex - 1;

            storePoint(routeIndex, item, pointCount);
            junctionIndexes[i] = routeIndex;

            routeIndex++;

            // Shape points are deltas from the previous coordinates, each built with i + 1.
            final int extraCount = dis.readShort();
            for (int j = 0; j < extraCount; j++)
            {
                lat += dis.readVarInt();
                lon += dis.readVarInt();
                storePoint(routeIndex++, new RouteNode(lat, lon, i + 1), pointCount);

            }
            stopIndex = nextStopIndex;
        }
        // Skips four ints that follow the junction list.
        dis.readInt();
        dis.readInt();
        dis.readInt();
        dis.readInt();

        // routeIndex counts every node stored, so a mismatch means the stream disagrees with its
        // header.
        if (routeIndex != pointCount)
            throw new IOException("Route point count mismatch");
        if (points.length != pointCount)
        {
            final RouteNode[] exact = new RouteNode[pointCount];
            System.arraycopy(points, 0, exact, 0, pointCount);
            points = exact;
        }

        // Each later node gets the running sum of straight-line gaps, e.g. gaps 100 and 50 give
        // 100 and 150; the first node's distance is not set here.
        RouteNode previous = points[0];
        float sum = 0f;
        for (int i = 1; i < pointCount; i++)
        {

            final RouteNode current = points[i];
            final float distance = previous.distanceTo(current);

            sum += distance;

            current.distance = sum;

            previous = current;
        }

        totalDistance = AppServices.fastMath.toIntRounded(sum);
        totalLength = totalDistance;

        // The cast holds for every junction node, since RoadEvent items are assigned to a
        // TrafficEvent in the loop above.
        TrafficEvent lastJunction = (TrafficEvent)points[junctionIndexes[0]];
        float length = 0f;
        for (int i = 1; i < junctionCount; i++)
        {

            final TrafficEvent currentJunction = (TrafficEvent)points[junctionIndexes[i]];

            // travel time: metres * 3.6 / (km/h) gives seconds
            length += (currentJunction.distance - lastJunction.distance) * 3.6f / lastJunction.sortOrder;

            // Rounded running time from the first junction, with the previous junction's sortOrder
            // as speed; e.g. 500 between junctions at 50 adds 500 * 3.6 / 50 = 36 s.
            currentJunction.startIndex = AppServices.fastMath.toIntRounded(length);

            // Descriptions are copied onto earlier junctions within 2000 of this one, walking back
            // until a RoadEvent or a junction that already has its own.
            if (currentJunction.descriptions != null)
                for (int j = i - 1; j >= 0; j--)
                {
                    final TrafficEvent previousJunction = getJunction(j);
                    if (previousJunction instanceof RoadEvent || previousJunction.descriptions != null)
                        break;

                    // Leftover reach, e.g. a junction 1500 back gets 500; one 2000 or more back
                    // ends the walk.
                    final int distance = AppServices.fastMath.toIntRounded(2000f - (currentJunction.distance - previousJunction.distance));
                    if (distance <= 0)
                        break;

                    previousJunction.setDescriptions(currentJunction.descriptions, distance);
                }

            // Media spreads back the same way, with the media rank as the reach; each copy shares
            // the byte array and takes the leftover distance as its rank.
            if (currentJunction.category != null)
                for (int j = i - 1; j >= 0; j--)
                {
                    final TrafficEvent previousJunction = getJunction(j);
                    if (previousJunction instanceof RoadEvent || previousJunction.category != null)
                        break;

                    final int distance = AppServices.fastMath.toIntRounded(currentJunction.category.getRank() - (currentJunction.distance - previousJunction.distance));
                    if (distance <= 0)
                        break;

                    previousJunction.category = new MediaData(currentJunction.category.getData(), (short)distance);
                }

            // Junction views spread the same way, with priority as reach; copies keep the source
            // view's position so they still refer to the real junction.
            if (currentJunction.details != null)
                for (int j = i - 1; j >= 0; j--)
                {
                    final TrafficEvent previousJunction = getJunction(j);
                    if (previousJunction instanceof RoadEvent || previousJunction.details != null)
                        break;

                    final int distance = AppServices.fastMath.toIntRounded(currentJunction.details.getPriority() - (currentJunction.distance - previousJunction.distance));
                    if (distance <= 0)
                        break;

                    previousJunction.details = new JunctionView(currentJunction.details.getId(), (short)distance);
                    previousJunction.details.position = currentJunction.details.getPosition();
                }
            lastJunction = currentJunction;
        }
        // Total travel time, not a distance.
        this.length = AppServices.fastMath.toIntRounded(length);
    }

    /**
     * Bounds-checks against pointCount and grows by doubling, capped at pointCount; e.g. length 4
     * storing index 4 with pointCount 10 grows to 8.
     */
    private void storePoint(int index, RouteNode node, int pointCount) throws IOException
    {
        if (index < 0 || index >= pointCount)
            throw new IOException("Route point index out of range");
        if (index >= points.length)
        {
            final RouteNode[] grown = new RouteNode[Math.min(pointCount, Math.max(index + 1, points.length * 2))];
            System.arraycopy(points, 0, grown, 0, points.length);
            points = grown;
        }
        points[index] = node;
    }

    /**
     * Throws when segments is empty or after release().
     */
    public final Place getLastSegment()
    {
        return (Place)segments.elementAt(segments.size() - 1);
    }

    public final int getRemainingSegmentCount()
    {
        return segments.size() - offset;
    }

    /**
     * New Vector of the segments from offset on; the Place objects themselves are shared.
     */
    public final Vector getRemainingSegments()
    {
        final Vector remaining = new Vector();
        final int size = segments.size();
        for (int i = offset; i < size; i++)
            remaining.addElement(segments.elementAt(i));
        return remaining;
    }

    public final Vector getSegments()
    {
        return segments;
    }

    /**
     * Advances offset only when the given Place is the very object expected next, compared by
     * reference; any other Place leaves offset unchanged.
     */
    public final void segmentReached(Place segment)
    {
        if ((Place)segments.elementAt(offset) == segment)
            offset++;
    }

    public final boolean isPedestrian()
    {
        return kind == 7;
    }

    /**
     * 0 before read() and after release().
     */
    public final int getPointCount()
    {
        return points == null ? 0 : points.length;
    }

    public final RouteNode getPoint(int index)
    {
        return points[index];
    }

    /**
     * Valid only between read() and release(), which nulls the array.
     */
    public final int getJunctionCount()
    {
        return junctionIndexes.length;
    }

    public final TrafficEvent getJunction(int index)
    {
        return (TrafficEvent)points[junctionIndexes[index]];
    }

    public final int getDestinationCount()
    {
        return destinationIndexes != null ? destinationIndexes.length : 0;
    }

    public final RoadEvent getDestination(int index)
    {
        return (RoadEvent)points[destinationIndexes[index]];
    }

    /**
     * Throws when the route has no destinations.
     */
    public final RoadEvent getLastDestination()
    {
        return (RoadEvent)points[destinationIndexes[destinationIndexes.length - 1]];
    }

    public final int getDestinationPointIndex(int index)
    {
        return destinationIndexes[index];
    }

    // Position of the destination in the junction list, or -1
    public final int getDestinationJunctionIndex(int index)
    {
        for (int i = 0; i < junctionIndexes.length; i++)
        {
            if (junctionIndexes[i] == destinationIndexes[index])
                return i;
        }
        return -1;
    }

    public final int getJunctionIndexAt(int pointIndex)
    {
        return points[pointIndex].junctionIndex;
    }

    /**
     * Returns the level of the junction the given node refers to.
     */
    public final int getJunctionDestinationIndex(int pointIndex)
    {
        return getJunction(points[pointIndex].junctionIndex).level;
    }

    public final int getKind()
    {
        return kind;
    }

    /**
     * The current-stop getters read the stop slot at the current offset.
     */
    public final TrafficEvent getCurrentStop(int index)
    {
        return (TrafficEvent)points[stopIndexes[offset]];
    }

    public final int getStopPointIndex(int index)
    {
        return stopIndexes[index];
    }

    public final int getCurrentStopPointIndex(int index)
    {
        return stopIndexes[offset];
    }

    // Heading from the point, looking past very short following steps
    public final int getHeadingAt(int index)
    {
        int heading = 0;
        final int length = points.length;
        final RouteNode node = points[index];
        if (node != null)
        {
            // Points closer than 20 are looked past: if the point two ahead is under 20 away, the
            // bearing aims three ahead. Near the end nearer points are used, and the last node
            // gives 0.
            if (index + 3 < length && node.distanceTo(points[index + 2]) < 20.0F)
                heading = node.bearingTo(points[index + 3]);
            else if (index + 2 < length && node.distanceTo(points[index + 1]) < 20.0F)
                heading = node.bearingTo(points[index + 2]);
            else if (index + 1 < length)
                heading = node.bearingTo(points[index + 1]);
        }
        return heading;
    }

    public final TileData getGuidance()
    {
        // Guidance stays stored but is hidden while the traffic preference is off.
        return Core.getInstance().preferences.isTrafficEnabled() ? guidance : null;
    }

    public final void setGuidance(TileData guidance)
    {
        this.guidance = guidance;
    }

    // Sum of traffic delays still ahead of the given point
    public final int getTrafficDelay(int pointIndex, int distanceOffset, int unused)
    {
        int delay = 0;
        if (guidance != null && Core.getInstance().preferences.isTrafficEnabled())
        {
            // Incidents still ahead count in full, and one the point is inside counts in
            // proportion to what is left of it. For that, the point's distance is first moved back
            // by distanceOffset; e.g. an incident from 1000 to 2000 with the point at 1500 adds
            // half its seconds. Only priority -1 and up counts, and incidents fully behind add
            // nothing.
            for (RoadSegment incident : guidance.shapes)
            {
                if (pointIndex <= incident.startIndex)
                {
                    if (incident.priority >= -1)
                        delay += incident.seconds;
                }
                else if (pointIndex <= incident.endIndex)
                {
                    final float start = points[incident.startIndex].distance;
                    final float end = points[incident.endIndex].distance;
                    final float position = points[pointIndex].distance - distanceOffset;
                    if (incident.priority >= -1)
                        delay += (int)(incident.seconds * (end - position) / (end - start));
                }
            }
        }
        return delay;
    }

    /**
     * Widens the avoided span to cover the incident's node range; getNextIncident drops groups
     * that overlap it.
     */
    public final void addAvoided(RoadSegment incident)
    {
        minDistance = Math.min(incident.startIndex, minDistance);
        maxDistance = Math.max(incident.endIndex, maxDistance);
    }

    // Next severe incident from the given point, overlapping ones merged
    public final RoadSegment getNextIncident(int fromIndex)
    {
        RoadSegment result = null;
        if (guidance != null)
        {
            final RoadSegment[] incidents = guidance.shapes;
            RoadSegment current = null;
            for (RoadSegment incident : incidents)
            {
                // Only incidents from fromIndex on with priority 2 or more are considered, in
                // stored order.
                if (incident.startIndex >= fromIndex && incident.priority >= 2)
                {
                    // False until addAvoided has run, since maxDistance starts at -1.
                    final boolean avoided = incident.endIndex > minDistance && incident.startIndex < maxDistance;
                    // An incident starting inside the current group merges into it, keeping the
                    // highest priority, summed seconds and widest range; an avoided one discards
                    // the whole group.
                    if (current != null && current.endIndex >= incident.startIndex)
                    {
                        if (avoided)
                            current = null;
                        else
                        {
                            current.priority = (byte)Math.max(current.priority, incident.priority);
                            current.seconds += incident.seconds;
                            current.endIndex = Math.max(incident.endIndex, current.endIndex);
                            current.startIndex = Math.min(incident.startIndex, current.startIndex);
                        }
                    }
                    else
                    {
                        // A finished group is returned at once only if isLongDuration() holds;
                        // otherwise the search goes on with the new incident.
                        if (current != null && current.isLongDuration())
                            return current;
                        if (!avoided)
                            current = (RoadSegment)incident.clone();
                        else
                            current = null;
                    }
                }
            }
            // The last open group is returned only if it passes isLongDuration().
            if (current == null || current.isLongDuration())
                result = current;
        }
        return result;
    }

    /**
     * Resets and drops every node, then the arrays, segments, navigation and guidance;
     * getPointCount() gives 0 afterwards.
     */
    public final void release()
    {
        if (points != null)
        {
            for (int i = 0; i < points.length; i++)
            {
                if (points[i] != null)
                {
                    points[i].reset();
                    points[i] = null;
                }
            }
        }
        points = null;
        junctionIndexes = null;
        destinationIndexes = null;
        segments = null;
        navigation = null;
        guidance = null;
    }

    /**
     * Each listed kind maps to a text id looked up in the string table; any other kind gives the
     * literal "Unknown".
     */
    public static String getKindName(int kind)
    {
        int textId;
        switch (kind)
        {
            case -1:
                textId = 357;
                break;
            case 0:
                textId = 350;
                break;
            case 1:
                textId = 351;
                break;
            case 2:
                textId = 352;
                break;
            case 3:
                textId = 353;
                break;
            case 4:
                textId = 354;
                break;
            case 5:
                textId = 355;
                break;
            case 7:
                textId = 356;
                break;
            case 8:
                textId = 358;
                break;
            case 9:
                textId = 359;
                break;
            default:
                return "Unknown";
        }
        return AppServices.strings.lookupString(textId);
    }

    /**
     * Formats the chosen message with value; kinds -1 and 8 have no entry here and give "Unknown".
     */
    public static String getKindText(int kind, String value)
    {
        int textId;
        switch (kind)
        {
            case 0:
                textId = 340;
                break;
            case 1:
                textId = 341;
                break;
            case 2:
                textId = 342;
                break;
            case 3:
                textId = 343;
                break;
            case 4:
                textId = 344;
                break;
            case 5:
                textId = 345;
                break;
            case 7:
                textId = 346;
                break;
            case 9:
                textId = 347;
                break;
            default:
                return "Unknown";
        }
        return Utils.formatMessage(textId, value);
    }

    /**
     * Identity hash plus offset, plus the guidance hash while traffic is on and guidance has
     * incidents, so the value changes as segments are reached or guidance arrives.
     */
    public final int hashCode()
    {
        final int hashCode = super.hashCode();
        return (guidance != null && guidance.getIncidentCount() > 0 && Core.getInstance().preferences.isTrafficEnabled()
                ? guidance.hashCode() : 0) + hashCode + offset;
    }

    public final int getOffset()
    {
        return offset;
    }

    /**
     * Box around the nodes from index from to the end, plus the last known position when current
     * is null.
     */
    public final BoundingBox getBoundingBox(int from)
    {
        final BoundingBox box = new BoundingBox();
        final int length = points.length;
        for (; from < length; from++)
            box.extend(points[from]);
        if (current == null)
            box.extend(Core.getInstance().events.lastPosition);
        return box;
    }

    // Splits the route into thinned polylines, each kept within a limited extent
    public final float[][] getPolylines(float scale)
    {
        final int length = points.length;
        // A point closer than minStep past the last kept one is skipped; e.g. scale 1000 keeps
        // points about 111.24 apart.
        final float minStep = 111240.0F / scale;
        final BoundingBox box = new BoundingBox();
        final Vector polylines = new Vector(5);
        final float maxHeight = 9000.0F / scale;
        // maxWidth bounds each piece's latitude span and maxHeight its longitude span, the former
        // divided by the cosine of the first node's latitude.
        final float maxWidth = maxHeight / AppServices.fastMath.cosineDegrees(points[0].latitude);
        int end;
        // Each piece starts on the last point of the previous one, so the polylines join.
        for (int start = 0; start < length - 1; start = end - 1)
        {
            float next = 0.0F;
            int count = 0;
            box.setToPoint(points[start]);
            // First pass counts kept points and finds where the box overflows; the overflowing
            // point is kept and closes the piece.
            for (end = start; end < length; end++)
            {
                final RouteNode node = points[end];
                if (node.distance >= next || end == length - 1)
                {
                    box.extend(node);
                    count++;
                    if (box.maxLatitude - box.minLatitude > maxWidth || box.maxLongitude - box.minLongitude > maxHeight)
                    {
                        end++;
                        break;
                    }
                    next = node.distance + minStep;
                }
            }
            final float[] polyline = new float[count * 2];
            float nextCopy = 0.0F;
            int k = 0;
            // Second pass copies the same points with the same spacing rule, so exactly count
            // latitude and longitude pairs fill the array.
            for (; start < end; start++)
            {
                final RouteNode node = points[start];
                if (node.distance >= nextCopy || start == end - 1)
                {
                    polyline[k++] = node.latitude;
                    polyline[k++] = node.longitude;
                    nextCopy = node.distance + minStep;
                }
            }
            polylines.addElement(polyline);
        }
        final int size = polylines.size();
        final float[][] result = new float[size][];
        for (int i = 0; i < size; i++)
            result[i] = (float[])polylines.elementAt(i);
        return result;
    }

    /**
     * Returns to state 0, which isIdle() tests for.
     */
    public final void resetState(int value)
    {
        state = 0;
    }

    public final boolean isStarted()
    {
        return state == 1;
    }

    public final boolean isIdle()
    {
        return state == 0;
    }

    public final boolean isStopped()
    {
        return state == 3;
    }
}
