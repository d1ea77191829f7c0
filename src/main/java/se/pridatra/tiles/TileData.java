/*
 * Holds one downloaded block of traffic data: optional route-bound road segments and header, a
 * list of traffic messages, and a list of drawn sections whose lines carry scaled integer
 * coordinates. readFrom fills it from a stream, keeping only messages that match the flags and
 * mode given at construction, then purgeExpired drops timed-out messages. updateFlags later lets a
 * cached block serve a narrower request. selectNearby picks messages close to a position along the
 * route and remembers them as pending, and removeEntry keeps that pending list in step. clearData
 * releases the coordinate arrays.
 */
package se.pridatra.tiles;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.gps.Core;
import se.pridatra.model.BoundingBox;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Utils;

public final class TileData {
    /**
     * Durations in milliseconds; isFresh chooses between the two-minute and one-hour windows.
     */
    public static long ONE_HOUR_MS = 3600000, TWO_MINUTES_MS = 120000, ONE_MINUTE_MS = 60000;

    private static int instanceCounter;
    /**
     * Taken from a static counter in creation order and used to seed hashCode, so two blocks
     * holding the same messages still hash apart.
     */
    private int instanceId = instanceCounter++;

    private Vector entries = null, layers = null;
    private Vector pendingEntries = null;
    private int flags = 0, mode = 0;
    public long loadedAt = 0L;
    /**
     * Earliest message timestamp still in the future, so purgeExpired can skip its scan until
     * then; 0 forces a scan.
     */
    private long nextPurgeAt;

    /**
     * selectNearby keeps showing the first message while this lies in the future, and resets it to
     * 0 once it has passed with nothing nearby.
     */
    public long expiresAt = 0L;

    public boolean hasWarning;

    public long routeId = -1;
    public int index = -1;
    public RoadSegment[] shapes = null;
    public int code = -1;
    public long validUntil = 0;

    private BoundingBox source = null;
    public float speed = 0F;

    // Highest absolute level seen among entries and layers
    public int maxLevel = 0;

    public TrafficHeader extra = null;

    public TileData(int flags, int mode) {
        this.flags = flags;
        this.mode = mode;
    }

    public TileData(long routeId, int index, int imgWidth, int startPos) {
        this.routeId = routeId;
        this.index = index;
        this.flags = 0xffff;
        this.mode = 0;
    }

    public TileData(BoundingBox source, float speed, int flags, int mode) {
        this.source = source;
        this.speed = speed;
        this.flags = flags;
        this.mode = mode;
    }

    public final void readFrom(CountingDataInputStream dis, boolean merlin) throws IOException {
        boolean merged = dis.readBoolean();

        // Only the route constructor sets index, so only route blocks carry the code, validity and
        // shape section.
        boolean enhanced = (index != -1);

        loadedAt = System.currentTimeMillis();

        if (enhanced) {
            code = dis.readInt();
            // Validity is in seconds with a floor of 60; e.g. a value of 30 is logged and raised,
            // giving validUntil = loadedAt + 60000.
            int validity = dis.readShort();
            if (validity < 60) {
                AppServices.logger.log("Wrong validity "+validity);
                validity = 60;
            }
            validUntil = loadedAt + validity * 1000;
            int shapeCount = checkCount(dis.readShort());
            shapes = new RoadSegment[shapeCount];
            for (int i = 0; i < shapeCount; i++) {
                shapes[i] = new RoadSegment(dis);
            }

            if (dis.readBoolean()) {
                extra = new TrafficHeader(dis);
            }
        } else {
            // Blocks that are not route blocks stay valid for a full day (86,400,000 ms).
            validUntil = loadedAt + 86400000L;
        }

        int count = checkCount(dis.readShort());
        entries = new Vector(count);

        // The stream is wrapped only once, by the first non-empty section
        final CountingDataInputStream msgDis = (count > 0 && merlin) ? AppServices.config.transform(dis) : dis;
        // merlin stays true only when no messages were read, so the layer section wraps the stream
        // itself and the wrap is never applied twice.
        merlin = merlin && (count <= 0);

        for (int i = 0; i < count; i++) {
            TrafficMessage unit = new TrafficMessage(this, msgDis, loadedAt, merged, enhanced);
            // Every message is parsed to advance the stream, but only those matching flags and
            // mode are kept.
            if (unit.appliesTo(flags, mode)) {
                // An importance other than -1 marks the whole block as carrying a warning.
                if (unit.importance != -1) {
                    hasWarning = true;
                }
                entries.addElement(unit);
                int levelCode = unit.getMaxLevel();
                if (levelCode > this.maxLevel) this.maxLevel = levelCode;
            }
        }

        // Layers
        {
            final CountingDataInputStream ls = msgDis;

            // Layer counts and the sizes below are variable-length integers, unlike the fixed
            // shorts used in the message section.
            int layerCount = checkCount(ls.readVarInt());
            this.layers = new Vector();

            final CountingDataInputStream layerDis = (layerCount > 0 && merlin) ? AppServices.config.transform(ls) : ls;

            for (int layerIdx = 0; layerIdx < layerCount; layerIdx++) {
                byte pid = layerDis.readByte();

                int startPos, endPos;
                startPos = layerDis.readInt();
                byte roadPos = layerDis.readByte();
                endPos = layerDis.readInt();
                // Sections read here always get side 0.
                int side = 0;

                Section section = new Section(startPos, endPos, (int) roadPos, side, pid);
                // Folds the absolute road position into maxLevel, so negative positions count by
                // their magnitude.
                maxLevel = Math.max(maxLevel, Math.abs(roadPos));

                int lineCount = checkCount(layerDis.readVarInt());
                Vector lines = new Vector();

                for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                    short color = (short) layerDis.readVarInt();
                    short width = (short) layerDis.readVarInt();
                    int pointCount = layerDis.readVarInt();
                    // The upper bound keeps pointCount << 1 from overflowing an int.
                    if (pointCount < 1 || pointCount > (Integer.MAX_VALUE >> 1)) {
                        throw new IOException("Invalid point count " + pointCount);
                    }
                    final int coordsLength = pointCount << 1;
                    // Starts with room for one point and grows while reading, with the growth
                    // capped at the exact coordinate count.
                    float[] coords = new float[2];

                	// The first point is absolute and every later point is a delta from the
                	// previous one; each sum is divided by 100000, e.g. 5912345 becomes 59.12345.
                	int lastP1 = layerDis.readInt();
                	int lastP2 = layerDis.readInt();
                    int coordsIdx = 0;
                    coords[coordsIdx++] = lastP1 / 100000f;
                    coords[coordsIdx++] = lastP2 / 100000f;
                    // Following points are deltas to the previous one
                    for (int pointIdx = 1; pointIdx < pointCount; pointIdx++) {
                    	// startPos and endPos are reused to hold the deltas, since the section has
                    	// already taken their values.
                    	startPos = layerDis.readVarInt();
                    	endPos = layerDis.readVarInt();
                    	lastP1 += startPos;
                    	lastP2 += endPos;
                        if (coordsIdx == coords.length) {
                            // Doubles while the array is at most half the final size, then jumps
                            // to the full size; for 5 points (10 values) the sizes go 2, 4, 8, 10.
                            float[] grown = new float[coords.length > (coordsLength >> 1) ? coordsLength : coords.length << 1];
                            System.arraycopy(coords, 0, grown, 0, coordsIdx);
                            coords = grown;
                        }
                        coords[coordsIdx++] = lastP1 / 100000f;
                        coords[coordsIdx++] = lastP2 / 100000f;
                    }
                    lines.addElement(new OffsetLine(coords, width, color));
                }
                section.lines = new OffsetLine[lines.size()];
                lines.copyInto(section.lines);
                this.layers.addElement(section);
            }
        }

        // Resetting forces purgeExpired to scan all the freshly read messages.
        nextPurgeAt = 0;
        purgeExpired();
    }

    /**
     * Rejects negative counts, which a short or varint can carry, before they size an array or
     * drive a loop.
     */
    private static int checkCount(int count) throws IOException {
        if (count < 0) {
            throw new IOException("Invalid count " + count);
        }
        return count;
    }

    public final int getIncidentCount() {
        return shapes == null ? 0 : shapes.length;
    }

    public final int entryCount() {
        return entries == null ? 0 : entries.size();
    }

    public final Vector getLayers() {
        return layers;
    }

    public final int layerCount() {
        return layers == null ? 0 : layers.size();
    }

    public final Section getLayer(int i) {
        return (Section) layers.elementAt(i);
    }

    public final TrafficMessage getEntry(int i) {
        return (TrafficMessage)entries.elementAt(i);
    }

    public final boolean sameRouteAs(TileData other) {
        // Two blocks count as the same route when their first messages share an id; an empty block
        // never matches.
        return (other != null && entryCount() > 0 && other.entryCount() > 0 && getEntry(0).messageId == other.getEntry(0).messageId);
    }

    public final void addEntry(TrafficMessage message) {
        if (this.entries == null) {
            this.entries = new Vector();
        }
        this.entries.addElement(message);
    }

    /**
     * Linear search returning the first message with this id, or null; entries must exist, which
     * updateAffected checks first.
     */
    public final TrafficMessage findEntry(int messageId) {
        TrafficMessage ret = null;
        for (int i = 0, count = entries.size(); i < count; i++) {
            TrafficMessage entry = getEntry(i);
            if (entry.messageId == messageId) {
                ret = entry;
                break;
            }
        }
        return ret;
    }

    /** Marks the entry with this id as one the route now avoids. */
    public final void updateAffected(int messageId) {
        if (entries != null) {
            TrafficMessage entry = findEntry(messageId);
            if (entry != null) {
                entry.repeating = true;
            }
        }
    }

    /**
     * Removes only the first match, and also drops it from the pending list so the last pick made
     * by selectNearby does not keep a removed message.
     */
    public final void removeEntry(int messageId) {
        for (int i = 0, count = entries.size(); i < count; i++) {
            TrafficMessage entry = getEntry(i);
            if (entry.messageId == messageId) {
                if (pendingEntries != null) {
                    pendingEntries.removeElement(entry);
                }
                entries.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Uses the bounds given at construction when present; otherwise grows a box over every
     * message's area plus the last known position, so the result also covers the current location.
     */
    public final BoundingBox toBounds() {
        BoundingBox bounds;
        if (source != null) {
            bounds = source;
        } else {
            bounds = new BoundingBox();
            for (int i = 0, count = entryCount(); i < count; i++) {
                BoundingBox area = getEntry(i).getArea();
                bounds.extend(area.minLongitude, area.minLatitude);
                bounds.extend(area.maxLongitude, area.maxLatitude);
            }
            bounds.extend(Core.getInstance().events.lastPosition);
        }
        return bounds;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean updateFlags(int reqFlags, int reqMode) {
        boolean matched;

        // if exactly the same flags...
        if (this.flags == reqFlags && this.mode == reqMode) {
            matched = true;
        }

        // ...else if a superset, then remove differing items
        else if ((~this.flags & reqFlags) <= 0 && (~this.mode & reqMode) <= 0) {
            // Walks backwards so that removals do not shift entries not yet visited.
            for (int i = entryCount() - 1; i >= 0; i--) {
                if (!getEntry(i).appliesTo(reqFlags, reqMode)) {
                    entries.removeElementAt(i);
                }
            }

            if (layers != null) {
                for (int i = layers.size() - 1; i >= 0; i--) {
                    Section section = (Section) layers.elementAt(i);
                    // A section survives only when bit 0x200 is requested in the flags, or in the
                    // mode for sections with typeCode 2 or higher.
                    boolean remove = !((reqFlags & 0x200) > 0 || ((reqMode & 0x200) > 0 && section.typeCode >= 2));
                    if (remove) layers.removeElementAt(i);
                }
            }

            this.flags = reqFlags;
            this.mode = reqMode;
            matched = true;
        }

        // ...else not applicable for reuse
        else {
            matched = false;
        }

        return matched;
    }

    public final long getLoadedAt() {
        return loadedAt;
    }

    public final boolean isFresh() {
        // Any of the low 16 flag bits other than 0x0200 and 0x0002 makes the block stale after two
        // minutes; otherwise it lasts an hour.
        long timeMax = ((flags & 0xfdfd) > 0) ? TWO_MINUTES_MS : ONE_HOUR_MS;
        return System.currentTimeMillis() - loadedAt < timeMax;
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        // Skips the scan until the earliest pending timestamp has passed.
        if (now > nextPurgeAt) {
            nextPurgeAt = Long.MAX_VALUE;
            for (int i = 0, count = entryCount(); i < count; i++) {
                final long timestamp = getEntry(i).timestamp;
                // A timestamp of 0 means the message never expires.
                if (timestamp != 0) {
                    if (timestamp <= now) {
                        entries.removeElementAt(i);
                        // Shrinking count and stepping i back makes the loop revisit the slot that
                        // the removal shifted down.
                        count--;
                        i--;
                    } else if (nextPurgeAt > timestamp) {
                        nextPurgeAt = timestamp;
                    }
                }
            }
        }
    }

    /**
     * kmPos is compared with each message's startPos and endPos; the method returns at most one
     * message that has newly come inside its warningRange.
     */
    public final TrafficMessage selectNearby(float kmPos) {
        Vector nearby = null;
        TrafficMessage warningItem = null;

        // (max 3 entries)
        int count = Math.min(entryCount(), 3);
        for (int i = 0; i < count; i++) {
            final TrafficMessage item = getEntry(i);

            // drop if already passed
            if (item.endPos < kmPos) {
                entries.removeElementAt(i);
                count--;
                i--;
            }

            // in range
            else {
                // The distance turns negative once the position is past the start, which always
                // counts as within range.
                float distance = item.startPos - kmPos;

                if (distance < item.range) {
                    if (nearby == null) {
                        nearby = new Vector(3);
                    }
                    item.downgradeStatusB();
                    nearby.addElement(item);
                }

                // close: report as warning once
                if (item.warningRange != 0 && distance < item.warningRange) {
                	if (warningItem == null) {
                	    warningItem = item;
                	}
                    item.warningRange = 0;
                }
            }
        }

        // Purges after the scan so that timed-out messages are gone before the fallback below
        // picks entry 0.
        purgeExpired();

        // If none in range, keep the first entry until expiresAt
        if (nearby == null) {
            if (entryCount() > 0 && expiresAt > System.currentTimeMillis()) {
                nearby = new Vector(1);
                TrafficMessage item = getEntry(0);
                nearby.addElement(item);
                item.downgradeStatusA();

                // A version of 0 is stamped with the current time the first time the fallback
                // shows the message.
                if (item.version == 0) {
                    item.version = System.currentTimeMillis();
                }
            } else {
                expiresAt = 0;
            }
        }

        // null when nothing is shown, so removeEntry then has nothing to update.
        pendingEntries = nearby;

        return warningItem;
    }

    @Override
    public final int hashCode() {
        // Changes whenever a message is added, removed or marked repeating; 100000 is added for
        // each repeating message.
        int hashCode = instanceId;
        int count = entryCount();
        for (int i = 0; i < count; i++) {
            TrafficMessage entry = getEntry(i);
            hashCode = hashCode * 31 + entry.messageId;
            if (entry.repeating) hashCode += 100000;
        }
        return hashCode;
    }

    @Override
    public final String toString() {
        return Utils.formatMessage(841, Integer.toString(entryCount()));
    }

    /**
     * Drops the coordinate arrays and the line arrays only; the section objects stay in layers, so
     * layerCount is unchanged.
     */
    public final void clearData() {
        entries = null;
        pendingEntries = null;
        for (int layerIdx = 0; layerIdx < layerCount(); layerIdx++) {
            Section section = getLayer(layerIdx);
            OffsetLine[] lines = section.lines;
            for (int i = 0, count = lines.length; i < count; i++) {
                lines[i].coords = null;
            }
            section.lines = null;
        }
    }

    /**
     * Joins the ids of messages marked by updateAffected with commas and appends entryListId; e.g.
     * repeating ids 12 and 40 plus "x" give "12,40,x".
     */
    public final String joinEntryIds(String entryListId) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, count = entryCount(); i < count; i++) {
            TrafficMessage entry = getEntry(i);
            if (entry.repeating) {
                if (sb.length() != 0) sb.append(',');
                sb.append(entry.messageId);
            }
        }
        if (entryListId != null) {
            if (sb.length() != 0) sb.append(',');
            sb.append(entryListId);
        }
        return sb.toString();
    }

}
