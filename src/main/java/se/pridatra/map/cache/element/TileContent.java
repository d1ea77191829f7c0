/*
 * Holds one map tile's content: the header read from the stream gives the bounds and a
 * length-prefixed block of raw bytes, and decodeElements later turns that block into road, symbol,
 * label and styled-path elements chosen by a tag byte. readHeader, run by the stream constructor,
 * must come first; decoding runs once, because rawData is cleared whether it succeeds or fails.
 * findNearest then scores the decoded roads against a GPS fix, and release drops the bounds, raw
 * bytes and elements.
 */
package se.pridatra.map.cache.element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import se.pridatra.palette.api.AppServices;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GpsFix;
import se.pridatra.core.request.CountingDataInputStream;

public class TileContent
{
  /**
   * Decoded elements in stream order; stays null until decodeElements has run.
   */
  public Object[] elements = null;
  public short count = 0;
  /**
   * Index of the first record with tag 5, or -1 while none has been decoded; findNearest starts
   * its scan here.
   */
  private short firstRoadIndex = -1;
  public BoundingBox bounds = null;
  private byte[] rawData = null;

  public TileContent()
  {
  }

  public TileContent(CountingDataInputStream stream)
    throws IOException
  {
    readHeader(stream);
  }

  public final void readHeader(CountingDataInputStream stream)
    throws IOException
  {
    final int minLon = stream.readInt();
    final int minLat = stream.readInt();
    final int maxLon = stream.readInt();
    final int maxLat = stream.readInt();

    bounds = new BoundingBox(minLon, minLat, maxLon, maxLat);
    // Byte count of the element block that follows the four bound values.
    int size = stream.readCompactInt();
    rawData = readBytes(stream, size);
  }

  // Reads the given number of bytes in chunks, so the buffer only grows as far as the stream actually delivers.
  private static byte[] readBytes(CountingDataInputStream stream, int size)
    throws IOException
  {
    if (size < 0)
      throw new IOException("Invalid tile data size: " + size);
    // Example: 20000 bytes are read as chunks of 8192, 8192 and 3616; a size of 0 returns an empty
    // array without reading.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
    int remaining = size;
    while (remaining > 0)
    {
      byte[] chunk = new byte[Math.min(remaining, 8192)];
      stream.readFully(chunk);
      out.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return out.toByteArray();
  }

  public final void decodeElements()
  {
    if (rawData != null)
    {
      CountingDataInputStream stream = null;
      try
      {
        stream = new CountingDataInputStream(rawData, false);
        // Cleared before parsing so a second call does nothing even if this one fails.
        rawData = null;
        count = stream.readShort();
        elements = new Object[count];

        // Tile origin in 1/100000 degree units, the base that record coordinates are stored
        // relative to.
        final int valueX = (int) (bounds.minLongitude * 100000);
        final int valueY = (int) (bounds.minLatitude * 100000);
        Object element;
        for (int i = 0; i < count; i++)
        {
          // Tag byte selecting the record layout; an unknown tag reads nothing more and leaves
          // this slot null.
          final byte magic = stream.readByte();
          if (magic == 1)
          {
            byte type = stream.readByte();
            float[] coords = readCoords(stream, valueX, valueY);
            element = new RoadElement(coords, type);
            // Tag-1 roads use the default flags and speeds and, unlike tag 5, do not set
            // firstRoadIndex.
            elements[i] = element;
            ((RoadElement) element).computeOffsets();
          }
          else if (magic == 2)
          {
            byte symbolType = stream.readByte();
            float[] coords = readCoords(stream, valueX, valueY);
            elements[i] = new SymbolElement(coords, symbolType);
          }
          else if (magic == 3)
          {
            final int lon = stream.readShort() + valueX;
            final int lat = stream.readShort() + valueY;
            byte size = stream.readByte();
            String name = stream.readString();
            elements[i] = new TextElement(lon, lat, size, name);
          }
          else if (magic == 4)
          {
            final byte fillStyle = stream.readByte();
            final byte lineStyle = stream.readByte();
            float[] coords = readCoords(stream, valueX, valueY);
            elements[i] = new StyledPath(coords, stream, fillStyle, lineStyle);
          }
          else if (magic == 5)
          {
            byte type = stream.readByte();
            boolean twoWay = stream.readByte() == 1;
            // Speeds are stored halved in one byte: a stored 45 becomes 90.
            short averageSpeed = (short) (2 * stream.readByte());
            short speedLimit = (short) (2 * stream.readByte());
            final float[] coords = readCoords(stream, valueX, valueY);
            element = new RoadElement(coords, type, twoWay, averageSpeed, speedLimit);
            elements[i] = element;
            // Only the first tag-5 road is recorded; findNearest assumes the roads continue from
            // here with no other element types in between.
            if (firstRoadIndex == -1)
              firstRoadIndex = (short) i;
            ((RoadElement) element).computeOffsets();
          }
        }
      }
      catch (Exception x)
      {
        // Any decoding error leaves an empty tile rather than a partly filled one.
        elements = new Object[0];
        count = 0;
        firstRoadIndex = -1;
        AppServices.logger.logError("hatch", x);
      }
      finally
      {
        if (stream != null)
        {
          try
          {
            stream.close();
          }
          catch (Exception x)
          {
            AppServices.logger.logError("hatch2", x);
          }
        }
      }
      rawData = null;
    }
  }

  // Coordinates are stored as deltas in 1/100000 degree units, the first pair relative to the tile origin.
  private static float[] readCoords(CountingDataInputStream stream, int valueX, int valueY)
  {
    final int length = stream.readVarInt();
    if (length < 0)
      throw new IllegalArgumentException("Invalid coordinate count: " + length);
    // Capacity is capped at 256 points and doubled as needed up to the exact size: 600 points
    // start with 512 floats and grow to 1024, then 1200.
    float[] coords = new float[Math.min(length, 256) * 2];
    int lon = stream.readShort() + valueX;
    int lat = stream.readShort() + valueY;
    int pivot = 0;
    coords[pivot++] = lon / 100000f;
    coords[pivot++] = lat / 100000f;

    for (int j = 1; j < length; j++)
    {
      // After the first pair each point adds a delta to the previous one.
      lon += stream.readVarInt();
      lat += stream.readVarInt();
      if (pivot == coords.length)
      {
        float[] grown = new float[(int) Math.min(length * 2L, coords.length * 2L)];
        System.arraycopy(coords, 0, grown, 0, pivot);
        coords = grown;
      }
      coords[pivot++] = lon / 100000f;
      coords[pivot++] = lat / 100000f;
    }
    return coords;
  }

  public final NearestElement findNearest(GpsFix gpsFix)
  {
    NearestElement candidate;
    // Tiles not yet decoded, or without a tag-5 road, have no candidate.
    if (firstRoadIndex >= 0 && elements != null)
    {
      RoadElement nearest = null;
      float min = 10000000;
      final int length = elements.length;
      for (int i = firstRoadIndex; i < length; i++)
      {
        Object element = elements[i];
        // The scan stops at the first element that is not a road, including a null slot.
        if (element instanceof RoadElement)
        {
          RoadElement road = (RoadElement) element;
          float m = 10000000;
          for (int j = 0; j < road.coords.length - 2; j += 2)
          {
            float distance = gpsFix.distanceToSegment(road.coords[j], road.coords[j + 1], road.coords[j + 2], road.coords[j + 3]);
            float rank;
            // Segments 2500 or more away are ignored.
            if (distance < 2500)
            {
              int angle = gpsFix.computeHeading(road.coords[j], road.coords[j + 1], road.coords[j + 2], road.coords[j + 3]);
              // On two-way roads travelling against the segment counts as aligned, so 150 folds to
              // 30.
              if (angle > 90 && road.twoWay)
                angle = 180 - angle;
              if (angle < 50)
              {
                distance = AppServices.fastMath.floorFloat(distance);
                // The score mixes distance with half the heading difference, using integer
                // division: distance 12.7 and angle 31 give 12 + 15 = 27.
                rank = distance + angle / 2;
                if (rank < m)
                  m = rank;
              }
            }
          }
          // The road whose best segment scores lowest wins; the returned distance is that score,
          // not the plain distance.
          if (m < min)
          {
            min = m;
            nearest = road;
          }
        }
        else
          break;
      }

      candidate = nearest != null ? new NearestElement(nearest, min) : null;
    }
    else
      candidate = null;
    return candidate;
  }

  public final void release()
  {
    rawData = null;
    bounds = null;
    if (elements != null)
    {
      for (int i = 0; i < elements.length; i++)
      {
        Object element = elements[i];
        if (element != null)
        {
          // Only Releasable elements are released and their slots cleared; the others stay in the
          // array until it is dropped just below.
          if (element instanceof Releasable)
          {
            ((Releasable) element).release();
            elements[i] = null;
          }
        }
      }
      elements = null;
    }
  }
}
