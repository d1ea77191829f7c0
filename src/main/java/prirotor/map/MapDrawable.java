package prirotor.map;

import prirotor.config.MapProjection;
import prirotor.map.draw.CanvasPainter;

/**
 * Something a custom layer draws at a position in layer coordinates.
 */
public interface MapDrawable {
  void draw(CanvasPainter painter, MapProjection projection);

  /**
   * Stores the lower corner of the drawn area, in layer coordinates, in pos and the upper corner
   * in wh.
   */
  void computeBounds(int[] pos, int[] wh, MapProjection projection);
}
