/*
 * Path decoded from a tile record, carrying fill and line style bytes; the tile stream is handed
 * on to the superclass constructor.
 */
package se.pridatra.map.cache.element;

import se.pridatra.route.guide.RouteSegments;
import se.pridatra.core.request.CountingDataInputStream;

public final class StyledPath extends RouteSegments
{
  public byte fillStyle;
  public byte lineStyle;

  public StyledPath(float[] coords, CountingDataInputStream stream, byte fillStyle, byte lineStyle)
  {
    // Decoding of the next tile record resumes wherever the superclass leaves this stream.
    super(coords, stream);
    this.fillStyle = fillStyle;
    this.lineStyle = lineStyle;
  }
}
