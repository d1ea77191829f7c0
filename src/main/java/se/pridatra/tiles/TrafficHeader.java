/*
 * Holds the title, limits, bounding box and a point path for a traffic overview, built either from
 * fixed test values or from a stream. The stream constructor reads its fields in a fixed order,
 * and the path is delta-encoded after its first point.
 */
package se.pridatra.tiles;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;

public final class TrafficHeader
{
    public String                  name;
    public String                  title          = null;
    public String                  description    = null;
    public BoundingBox             bounds;
    public int                     scale          = 0;
    public int                     sizeLimit      = 0;
    public int                     baseValue      = 0;
    public int                     maxValue       = 0;
    public GeoPoint[]              points;
    public GeoPoint                anchor;
    public byte                    flags;

    public TrafficHeader()
    {
        this.title          = "Traffic test";
        this.description    = "14 minuters försening längs din resväg:"
                            + "\n14 minuters försening längs din resväg:"
                            + "\n";
        this.scale          = 100;
        this.sizeLimit      = 140;
        this.baseValue      = 10;
        this.maxValue       = this.baseValue + 10;
    }

    public TrafficHeader(CountingDataInputStream in)
    {
        title = in.readString();
        description = in.readShortString();

        scale     = in.readInt();
        sizeLimit = in.readShort();
        baseValue = in.readInt();
        maxValue  = in.readInt();

        // Box corners are stored as integers scaled by 100000, so a stored 1234567 becomes
        // 12.34567.
        float x1 = (in.readInt() / 100000.0f);
        float y1 = (in.readInt() / 100000.0f);
        float x2 = (in.readInt() / 100000.0f);
        float y2 = (in.readInt() / 100000.0f);

        bounds = new BoundingBox(x1, y1, x2, y2);


        // read points
        int pointCount = in.readShort();
        // A count of zero or less gives an empty array, yet the first x and y are still read, so
        // the stream position is the same either way.
        points = new GeoPoint[pointCount > 0 ? pointCount : 0];
        int x = in.readInt();
        int y = in.readInt();
        if(points.length > 0)
            points[0] = new GeoPoint(x, y);
        for(int i = 1; i<points.length; i++)
        {
            // Each later point adds a variable-length delta to the previous one: a start of (100,
            // 200) with deltas (5, -3) gives (105, 197).
            x += in.readVarInt();
            y += in.readVarInt();
            points[i] = new GeoPoint(x, y);
        }

        int anchorIndex = in.readShort();
        // An index outside the array, including any index when there are no points, leaves anchor
        // null.
        anchor = (anchorIndex >= 0 && anchorIndex < points.length) ? points[anchorIndex] : null;

        flags = in.readByte();
    }
}//class
