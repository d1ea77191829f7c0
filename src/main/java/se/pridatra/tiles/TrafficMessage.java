/*
 * Holds one traffic message read from a tile stream: its text, timing, importance, and a location
 * that is a rectangle, outline paths, one point or a point list. The constructor reads fields in a
 * fixed order that must match the stream, and descriptions and route properties are present only
 * when the flags passed in say so. getArea, getFirstPoint and findNearestPoint read the outline
 * segments for location type 'V' and the points array otherwise. The area and the zoom-shifted
 * outlines are cached on the object, and equality and hash code depend only on messageId.
 */
package se.pridatra.tiles;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.gps.Navigation;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.palette.api.AppServices;
import se.pridatra.gps.Core;
import se.pridatra.util.Rankable;
import se.pridatra.util.Utils;

/**
 * Traffic information node (text and location).
 */
public final class TrafficMessage implements Rankable
{
    /**
     * isSevere reads this tile directly, so it must be set; the no-argument constructor leaves it
     * null.
     */
    public TileData             location       = null;
    public int                  messageId      = 0;
    public String               shortDescription  = null;
    public String               longDescription   = null;
    public String               detail         = null;
    public String               roadNumber     = null;
    public byte                 kind           = 0;
    public char                 locationType   = 'P';
    public byte                 importance     = -1;

    public static final byte    IMPORTANCE_LOW    = 1;
    public static final byte    IMPORTANCE_MEDIUM = 2;
    public static final byte    IMPORTANCE_HIGH   = 3;

    public TextInfo             textInfo       = null;
    public long                 timestamp      = 0;
    public boolean              urgent         = false;
    public boolean              permanent      = false;
    public boolean              repeating      = false;
    /**
     * These are route distances, -1 until set. With properties present, endPos is startPos plus a
     * stored length times 100.
     */
    public float                startPos       = -1;
    public float                endPos         = -1;
    public int                  range          = 0;
    /**
     * Both status values change only through downgradeStatusA or downgradeStatusB and
     * copyStateFrom.
     */
    private byte                statusA        = 0;
    private byte                statusB        = 0;

    public int                  warningRange   = 0;

    public OutlinePath[]        segments       = null;
    public DirectedPoint[]      points         = null;
    public BoundingBox          area           = null;

    // traffic data cache
    private OutlinePath[]       cachedSegments = null;
    /**
     * cachedSegments holds the outlines shifted for cachedZoom and is rebuilt whenever a different
     * zoom is asked for. Because cachedZoom starts at 0, a first request at zoom 0 returns null.
     */
    private float               cachedZoom     = 0;
    public  long                version        = 0;
    /**
     * Built on the first getArea call or set by setCachedArea; a rectangle location's own area
     * takes precedence over it.
     */
    private BoundingBox         cachedArea     = null;


    public TrafficMessage() {}
    public TrafficMessage(TileData location, CountingDataInputStream in, long serverTime,
                          boolean hasDescriptions, boolean hasProperties)
    {
        this.location = location;

        // Fields are read strictly in stream order; the boolean flags decide whether the
        // description strings and the four property values are present.
        this.messageId = in.readInt();
        if(hasDescriptions)
        {
            this.longDescription  = in.readShortString();
            this.detail           = in.readShortString();
        }
        this.kind       = (byte)in.read();
        in.read();      // read unused byte
        this.shortDescription = in.readString();
        this.timestamp  = in.readInt();
        // A non-zero timestamp is scaled by 1000 and added to serverTime, so a stored 30 with
        // serverTime 1000000 gives 1030000; a stored 0 stays 0.
        if(this.timestamp != 0)
            this.timestamp  = this.timestamp * 1000 + serverTime;  // servertid

        this.importance = in.readByte();

        this.roadNumber = in.readString();
        this.urgent     = in.readBoolean();

        {
            String txt = in.readString();
            // The three color ints follow only when a label text is present, so a null text also
            // means no color block in the stream.
            if(txt != null)
            {
                this.textInfo  = new TextInfo(txt, in);
            }
        }

        this.permanent  = in.readBoolean();

        {
            // These values are read only to move the stream past them: one byte, a count, then a
            // byte and an int for each entity.
            in.read();                    // unused value
            int entityCnt = in.read();    // unused entities aren't stored
            for(int i=0; i<entityCnt; i++)
            {
                in.read();
                in.readInt();
            }
        }

        if(hasProperties)
        {
            // Lengths are stored in units of 100. A start of 5000 with a stored length of 12 gives
            // endPos 6200; range and warningRange use the same factor.
            this.startPos = in.readInt();
            this.endPos = this.startPos + in.readShort()*100;
            this.range = in.readShort()*100;
            this.warningRange = in.readShort()*100;
        }

        // The type character selects which location layout follows. For an unknown type the error
        // is logged and nothing more is read, leaving points, segments and area null.
        this.locationType = (char)in.readByte();
        switch(this.locationType)
        {
            case 'A':       // RECTANGLE
            {
                int x1 = in.readInt();
                int y1 = in.readInt();
                int x2 = in.readInt();
                int y2 = in.readInt();
                this.area = new BoundingBox(x1, y1, x2, y2);
                break;
            }
            // outlines as variable location
            case 'V':
            {
                int outlineCnt = in.readShort();
                // Each outline has color, width, style and layer fields, then a point count and an
                // absolute first point followed by variable-length deltas.
                this.segments = new OutlinePath[outlineCnt > 0 ? outlineCnt : 0];
                for(int i=0; i<this.segments.length; i++)
                {
                    OutlinePath seg = this.segments[i] = new OutlinePath();
                    seg.color = in.readInt();
                    seg.strokeWidth = in.read();
                    seg.style = in.readInt();
                    seg.layer = in.read();

                    int positionCnt = in.readShort();
                    seg.positions = new GeoPoint[positionCnt > 0 ? positionCnt : 0];
                    int lat = in.readInt();
                    int lng = in.readInt();
                    if(seg.positions.length > 0)
                        seg.positions[0] = new GeoPoint(lat, lng);
                    for(int j=1; j<seg.positions.length; j++)
                    {
                /*      read offset                             */
                        lat += in.readVarInt();
                        lng += in.readVarInt();
                /*      insert absolute values                  */
                        seg.positions[j] = new GeoPoint(lat, lng);
                    }
                }

                // Optional directed points follow the outlines; with a count of zero or less,
                // points stays null.
                int pointCnt = in.readShort();
                if(pointCnt > 0)
                {
                    this.points = new DirectedPoint[pointCnt];
                    for(int i=0; i<pointCnt; i++)
                    {
                        int x = in.readInt();
                        int y = in.readInt();
                        byte dir = in.readByte();
                        points[i] = new DirectedPoint(x, y, dir);
                    }
                }

                break;
            }
            // standard location (point)
            case 'P':
            {
                this.points = new DirectedPoint[1];
                int x = in.readInt();
                int y = in.readInt();
                byte dir = in.readByte();
                this.points[0] = new DirectedPoint(x, y, dir);
                break;
            }
            // list of points
            case 'L':
            {
                // The list count is a single read(), unlike the short counts used for outlines.
                int listCnt = in.read();
                this.points = new DirectedPoint[listCnt > 0 ? listCnt : 0];
                for(int i=0; i<this.points.length; i++)
                {
                    int x = in.readInt();
                    int y = in.readInt();
                    byte dir = in.readByte();
                    this.points[i] = new DirectedPoint(x, y, dir);
                }
                break;
            }
            default:
            {
                AppServices.logger.logError("Wrong location type in TrafficMessage contructor:" + this.locationType, null);
                break;
            }
        }
    }

    /**
     * Severity comes from the tile the message was read with, not from importance.
     */
    public final boolean isSevere()
    {
        return this.location.hasWarning;
    }

    /**
     * Values 1 to 3 map to string-table texts, and any other value gives an empty string.
     */
    public static String getLengthText(int value)
    {
        String str;
        switch(value)
        {
            case 1  : str = AppServices.strings.lookupString(853); break;
            case 2  : str = AppServices.strings.lookupString(852); break;
            case 3  : str = AppServices.strings.lookupString(851); break;
            default : str = "";  break;
        }

        return str;
    }

    private boolean isVariableLocation()
    {
        return locationType == 'V';
    }




    public static final byte SLOW_TRAFFIC           = 9;




    /**
     * kind selects one bit in each mask; for example, kind 3 tests the bit worth 8. A car match
     * always applies, while a pedestrian-only match also needs importance of medium or higher.
     * Kind 31 reaches the sign bit, which fails the greater-than-zero test.
     */
    public final boolean appliesTo(int car, int pedestrian)
    {
        if ( ( ( 1 << this.kind) & car) > 0)
        {
            return true;
        }

        if ( ( ( 1 << this.kind) & pedestrian) > 0)
        {
            return (this.importance >= IMPORTANCE_MEDIUM);
        }

        return false;
    }

    public final void setCachedArea(BoundingBox area)
    {
        cachedArea = area;
    }

    /**
     * Building the box needs segments to be non-null for type 'V' and points to be non-null
     * otherwise. Once built, the box is reused until setCachedArea replaces it.
     */
    public final BoundingBox getArea()
    {
        if(area != null)
            return area;

        if(cachedArea != null)
            return cachedArea;
        else
        {
            BoundingBox areaTemp = new BoundingBox();
            if(isVariableLocation())
            {
                for(int j = 0; j < segments.length; j++)
                {
                    GeoPoint[] points = segments[ j ].positions;
                    for(int i = 0; i < points.length; i++)
                    {
                        areaTemp.extend(points[ i ]);
                    }
                }
            }
            else
            {
                for(int i = 0; i < this.points.length; i++)
                {
                    areaTemp.extend(this.points[ i ]);
                }
            }
            cachedArea = areaTemp;
        }

        return cachedArea;
    }

    /**
     * Distances are measured from the navigator's progress. With startPos 1000, endPos 3000 and
     * 1500 travelled, distS is clamped from -500 to 0 and distE is 1500. The test is written as
     * !(distE > 0), so a NaN also gives a dash. The end distance is appended only when its
     * formatted text differs from the start text.
     */
    public final String getDistanceText()
    {
        final Navigation nav = Core.getInstance().navigator;
        if(!nav.isPositionKnown())
            return "-";
            
        final float distToStart = nav.getDistanceFromCurrent();
        float distS = this.startPos - distToStart;
        float distE = this.endPos - distToStart;
        if(!(distE > 0))
            return "-";               //behind...nothing to show yet

        if(distS < 0) distS = 0;

        String str  = Utils.formatDistance(distS, false, true);
        if(startPos != endPos)
        {
            String endText = Utils.formatDistance(distE, false, true);
            if(!endText.equals(str))
                str = str + " - " + endText;
        }

        return str;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj)
    {
        if(!(obj instanceof TrafficMessage)) return false;
        return ((TrafficMessage)obj).messageId == this.messageId;
    }

    @Override
    public final int hashCode()
    {
        return this.messageId;
    }

    /**
     * Without a short description, kind selects a string-table key; kind 8 and every unlisted kind
     * use the default key.
     */
    public final String getDescription()
    {
        if(this.shortDescription != null)
            return this.shortDescription;
                                    //kind description
        int key = 838;
        switch(this.kind)
        {
            case 1:     key = 828;  break;
            case 2:     key = 829;  break;
            case 3:     key = 830;  break;
            case 4:     key = 831;  break;
            case 5:     key = 832;  break;
            case 6:     key = 833;  break;
            case 7:     key = 834;  break;
            case 9:     key = 835;  break;
            case 10:    key = 836;  break;
            case 11:    key = 837;  break;
        }
        return AppServices.strings.lookupString(key);
    }

    @Override
    public final String toString()
    {
        return this.getDescription();
    }

    public final GeoPoint getFirstPoint()
    {
        if(isVariableLocation())                                    //variable location
            return (segments != null && segments.length > 0 && segments[0].positions.length > 0)
                                           ? segments[0].positions[0]
                                           : null;
        return (points != null && points.length > 0) ? points[0]  //only one point
                                           : null;
    }

    /**
     * Every message ranks equal, whatever the arguments.
     */
    @Override
    public final int compare(Object location, int now)
    {
        return 0;
    }

    public final String getRoadNumber()
    {
        return this.roadNumber;
    }

    /**
     * Returns the nearest point of this incident from the provided position.
     *
     * @param source the start point to look from.
     */
    public final GeoPoint findNearestPoint(final GeoPoint source, final BoundingBox searchArea, final float currentZoom, final boolean isPedestrian, float minDistance, final float cancelDistance)
    {
        // minDistance is compared with squared distances, and any candidate under 50 is returned
        // at once without checking the rest. Outline messages are searched only when their area
        // meets searchArea, using the zoom-shifted copies and the closest point on each edge.
        GeoPoint nearestPoint = null;

        // closest point model
        if(isVariableLocation())
        {
            if(this.getArea().intersects(searchArea))
            {
                OutlinePath[] segments = getSegmentsForZoom(currentZoom);
                for(int i = 0; i < segments.length; i++)
                {
                    final GeoPoint[] points = segments[ i ].positions;
                    for(int j = 1; j < points.length; j++)
                    {
                        final GeoPoint currentPoint = source.closestPointOnSegment(points[ j ], points[ j-1 ]);
                        final float dist = source.distanceSquaredTo(currentPoint.latitude, currentPoint.longitude);
                        if(dist < minDistance)
                        {
                            if(dist < 50.0f)
                                return currentPoint;
                            minDistance = dist;
                            nearestPoint = currentPoint;
                        }
                    }
                }
            }
        }
        else
        {
            // j is 0 for an empty array and 1 otherwise, so only points[0] is ever checked, and
            // only when searchArea contains it.
            final int j = Math.min(1, points.length);
            for(int i = 0; i < j; i++)
            {
                final GeoPoint currentPoint = points[ i ];
                if(searchArea.contains(currentPoint))    //quick check
                {
                    final float dist = currentPoint.distanceSquaredTo(source.latitude, source.longitude);
                    if(dist < minDistance)
                    {
                        if(dist < 50.0f) return currentPoint;
                        minDistance = dist;
                        nearestPoint = currentPoint;
                    }
                }
            }
        }

        return nearestPoint;
    }

    /**
     * Only status 2 changes, and it becomes 1; every other value stays.
     */
    final void downgradeStatusB()
    {
        if(statusB == 2)
        {
            statusB = 1;
        }
    }

    final void downgradeStatusA()
    {
        if(statusA == 2)
        {
            statusA = 1;
        }
    }

    public final void copyStateFrom(final TrafficMessage that)
    {
        // warningRange is copied only when the other's is zero; a non-zero value keeps this one's own.
        if(that.warningRange == 0)
        {
            this.warningRange = 0;
        }

        // Status and version are copied as they are, so any earlier downgrade on this object is
        // overwritten.
        this.statusA = that.statusA;
        this.statusB = that.statusB;

        this.version = that.version;
    }

    private OutlinePath[] getSegmentsForZoom(float currentZoom)
    {
        // The zoom is tested both before and after taking the lock, so a thread that waited does
        // not rebuild copies that another thread has just built for the same zoom.
        if(this.cachedZoom != currentZoom)
        {
            synchronized(this)
            {
                if(this.cachedZoom != currentZoom)
                {
                    if(this.segments != null)
                    {
                        int length = this.segments.length;
                        this.cachedSegments = new OutlinePath[length];
                        for(int i=0; i<length; i++)
                        {
                            // Each copy is made by OutlinePath.offset for the given zoom and this
                            // message's permanent flag; the original segments are kept for later
                            // rebuilds.
                            this.cachedSegments[i] = this.segments[i].offset(currentZoom, this.permanent);
                        }
                    }
                    this.cachedZoom = currentZoom;
                }
            }
        }
        return this.cachedSegments;
    }
    
    /**
     * @return the largest strokeWidth over all outline segments, or 0
     */
    public final int getMaxLevel()
    {
        int maxLevel = 0;
        
        if (this.segments!=null)
        {
            for (int i=0,l=this.segments.length; i<l; i++)
            {
                maxLevel = Math.max(maxLevel, this.segments[i].strokeWidth);
            }
        }
        
        return maxLevel;
    }
}
