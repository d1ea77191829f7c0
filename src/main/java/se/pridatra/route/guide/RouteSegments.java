/*
 * Builds float polylines from a compact stream: a shared coordinate list, then groups of one-byte
 * indexes into it. The public constructor first decodes delta-coded integer coordinates, each
 * divided by 100000, before reading the groups.
 */
package se.pridatra.route.guide;

import se.pridatra.core.request.CountingDataInputStream;

public class RouteSegments
{
    public float[] coords;
    public float[][] segments;

    protected RouteSegments(float[] coords, CountingDataInputStream dis)
    {
        this.coords = coords;
        readSegments(dis);
    }

    public RouteSegments(int lat, int lon, int segmentCount, CountingDataInputStream dis)
    {
        coords = new float[segmentCount * 2];
        for (int i = 0, j = 0; i < segmentCount; i++)
        {
            lat += dis.readVarInt();
            lon += dis.readVarInt();
            // E.g. a running value of 5912345 becomes 59.12345.
            coords[j++] = (float)lat / 100000f;
            coords[j++] = (float)lon / 100000f;
        }
        readSegments(dis);
    }

    private void readSegments(CountingDataInputStream dis)
    {
        final int count = dis.read();
        segments = new float[count][];
        for (int i = 0; i < count; i++)
        {
            final int size = dis.read();

            final float[] points = new float[size * 2];
            segments[i] = points;
            for (int j = 0, k = 0; j < size; j++)
            {
                // Each index picks a pair, so index 3 reads coords[6] and coords[7]; an index past
                // the list, or -1 at end of stream, throws.
                final int idx = dis.read() * 2;
                if (idx < 0 || idx + 1 >= coords.length)
                    throw new IllegalArgumentException("Segment point index out of range");
                points[k++] = coords[idx];
                points[k++] = coords[idx + 1];
            }
        }
    }
}
