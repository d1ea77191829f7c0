/*
 * Holds one road as a flat lon/lat polyline plus a type byte whose low nibble is a road class and
 * high nibble a width, along with direction and speed values. The class and width select render
 * and outline codes. computeOffsets builds two widened outlines around the line through
 * offsetPath, which relies on bearing, averageBearing and angleDelta at each vertex. compare
 * orders roads by class for ranking.
 */
package se.pridatra.map.cache.element;

import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.FastMath;
import se.pridatra.util.Rankable;

public final class RoadElement implements Releasable, Rankable
{
  /**
   * Interleaved longitude/latitude pairs; a length of 2 is a single point, which offsetPath
   * returns unwidened.
   */
  public float[] coords;
  /**
   * Outline band filled by computeOffsets, 0.000008 wider on each side than innerCoords.
   */
  public float[] outerCoords;
  public float[] innerCoords;
  public final byte type;
  public boolean twoWay;
  public short averageSpeed;
  public short speedLimit;

  /**
   * Roads built here default to two-way with zero speeds.
   */
  public RoadElement(float[] coords, byte type)
  {
    this.coords = coords;
    this.type = type;
    twoWay = true;
    averageSpeed = 0;
    speedLimit = 0;
  }

  public RoadElement(float[] coords, byte type, boolean twoWay, short averageSpeed, short speedLimit)
  {
    this.coords = coords;
    this.type = type;
    this.twoWay = twoWay;
    this.averageSpeed = averageSpeed;
    this.speedLimit = speedLimit;
  }

  @Override
  public final void release()
  {
    coords = null;
  }

  public final int getRenderCode()
  {
    final int width = type & 0xf0;
    final int roadClass = type & 0xf;
    // Example: type 0x22 has class 2 and width 0x20, giving 226; 0x42 falls through to 225, and
    // any class-1 type gives 227.
    return roadClass == 1 ? 227 : (roadClass == 2 && (width == 0x10 || width == 0x20 || width == 0x30)) ? 226 : 225;
  }

  public final int getOutlineCode()
  {
    final int width = type & 0xf0;
    final int roadClass = type & 0xf;
    // Same class and width test as getRenderCode, mapped to the outline codes 234, 233 and 232.
    return roadClass == 1 ? 234 : (roadClass == 2 && (width == 0x10 || width == 0x20 || width == 0x30)) ? 233 : 232;
  }

  /**
   * Must run while coords is set, since release clears it; classes 1 and 2 get an inner half width
   * of 0.00004 and an outer one of 0.000048.
   */
  public final void computeOffsets()
  {
    float outerWidth;
    final int roadClass = type & 0xf;
    switch (roadClass)
    {
      case 1:
      case 2:
        outerWidth = 0.00004f;
        break;
      case 4:
        outerWidth = 0.000016f;
        break;
      case 9:
        outerWidth = 2.7999999e-05f;
        break;
      default:
        outerWidth = 0.00002f;
        break;
    }
    outerCoords = offsetPath(coords, outerWidth + 0.000008f);
    innerCoords = offsetPath(coords, outerWidth);
  }

  // Widens the polyline into a band of the given half width with pointed ends; a single point is returned as is.
  private static float[] offsetPath(float[] coords, float width)
  {
    if (coords.length == 2)
      return coords;

    FastMath math = AppServices.fastMath;
    final int length = coords.length;
    // Y offsets are divided by this cosine of the first coordinate, so seg is the half width
    // scaled for the second axis.
    final float k = math.cosineDegrees(coords[0]);
    final float seg = width / k;

    float x0 = coords[0];
    float y0 = coords[1];
    float x1 = coords[2];
    float y1 = coords[3];

    float prevHeading = bearing(x0, y0, x1, y1);
    float dx = width * math.cosineDegrees(prevHeading - 90);
    float dy = seg * math.sine(prevHeading - 90);

    // Two tip pairs plus one left/right pair per vertex: for n points (length 2n) that is 2 + 4n +
    // 2 = 2 * length + 4 floats, exactly this size.
    float[] buffer = new float[4 + length * 2];
    int pivot = 0;

    // Start tip placed 0.7 half widths behind the first point, against the first segment's
    // heading.
    buffer[pivot++] = x0 - math.cosineDegrees(prevHeading) * width * 0.7f;
    buffer[pivot++] = y0 - math.sine(prevHeading) * seg * 0.7f;

    buffer[pivot++] = x0 + dx;
    buffer[pivot++] = y0 + dy;

    buffer[pivot++] = x0 - dx;
    buffer[pivot++] = y0 - dy;

    final int end = length - 2;
    float nextHeading = prevHeading;
    // Interior vertices only; with two points the loop is skipped and the end cap uses the second
    // point read above.
    for (int i = 2; i < end; i += 2)
    {
      float x = coords[i];
      float y = coords[i + 1];
      x1 = coords[i + 2];
      y1 = coords[i + 3];
      nextHeading = bearing(x, y, x1, y1);

      float mid = averageBearing(prevHeading, nextHeading);
      float gamma = angleDelta(prevHeading, nextHeading);
      // Miter length: a straight joint (gamma 0) keeps the half width, while a 60 degree turn
      // divides by cos 30, about 1.155 times the width, so the band keeps its width along both
      // segments.
      float l = width / math.cosineDegrees(gamma / 2);
      float xl = l * math.cosineDegrees(mid - 180);
      float yl = l * math.sine(mid - 180) / k;
      buffer[pivot++] = x + xl;
      buffer[pivot++] = y + yl;
      buffer[pivot++] = x - xl;
      buffer[pivot++] = y - yl;

      prevHeading = nextHeading;
    }
    nextHeading = prevHeading;

    // The end pair uses heading + 90 and is written minus-then-plus, which puts its points on the
    // same sides as the start pair written plus-then-minus with heading - 90.
    dx = width * math.cosineDegrees(nextHeading + 90);
    dy = math.sine(nextHeading + 90) * seg;

    buffer[pivot++] = x1 - dx;
    buffer[pivot++] = y1 - dy;
    buffer[pivot++] = x1 + dx;
    buffer[pivot++] = y1 + dy;

    // End tip 0.7 half widths beyond the last point along the final heading.
    buffer[pivot++] = math.cosineDegrees(nextHeading) * width * 0.7f + x1;
    buffer[pivot++] = math.sine(nextHeading) * seg * 0.7f + y1;

    return buffer;
  }

  /**
   * Scales the second-axis difference by the cosine of the mean first coordinate and hands both
   * differences to compareFloats; two identical points give 0.
   */
  private static int bearing(float x0, float y0, float x1, float y1)
  {
    FastMath math = AppServices.fastMath;
    float k = math.cosineDegrees((x0 + x1) / 2f);

    float dy = (y1 - y0) * k;
    float dx = x1 - x0;

    if (dx != 0 || dy != 0)
      return math.compareFloats(dx, dy);
    else
      return 0;
  }

  /**
   * Adds the two directions as sine and cosine components instead of averaging raw values, passes
   * the sums to compareFloats and shifts the result by 90.
   */
  public static float averageBearing(float bearing0, float bearing1)
  {
    FastMath math = AppServices.fastMath;
    float y0 = math.sine(bearing0);
    float y1 = math.sine(bearing1);
    float ym = (y1 + y0);
    float x0 = math.cosineDegrees(bearing0);
    float x1 = math.cosineDegrees(bearing1);
    float xm = (x0 + x1);
    float angle = math.compareFloats(xm, ym);
    return angle + 90;
  }

  /**
   * Wraps the difference into -180..180: 350 - 10 = 340 becomes -20, and 10 - 350 = -340 becomes
   * 20.
   */
  public static float angleDelta(float bearing0, float bearing1)
  {
    float delta = bearing0 - bearing1;
    if (delta < -180)
      delta += 360;
    else if (delta > 180)
      delta -= 360;

    return delta;
  }

  /**
   * Floats for the points from start to end inclusive plus one extra pair: start 3 and end 5 give
   * 2 + 2 * 3 = 8.
   */
  public static int arraySize(int start, int end)
  {
    return 2 + 2 * (1 + end - start);
  }

  @Override
  public final int compare(Object o, int segment)
  {
    RoadElement other = (RoadElement) o;
    final int myClass = type & 0xf;
    final int hisClass = other.type & 0xf;

    return hisClass - myClass;
  }

  @Override
  public final String toString()
  {
    return "avg:" + averageSpeed + " limit: " + speedLimit;
  }
}
