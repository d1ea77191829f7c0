/*
 * Static integer helpers for plane geometry: squared point-to-line distance, inclusive rectangle
 * overlap, and elementwise vector arithmetic that returns new arrays sized by the first argument.
 */
package prirotor.config;

public final class Geometry {

  /**
   * Returns the squared distance from (px,py) to its foot on the line through both ends, not
   * clamped to them; for (0,0)-(10,0) and point (5,3), dot is 50, lengthSq 100, the foot is (5,0),
   * result 9.
   */
  public static int distanceToSegment(int px, int py, int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int dot = dx * (px - x1) + dy * (py - y1);
    int lengthSq = dx * dx + dy * dy;

    if (lengthSq != 0) {
      // Halving dot and lengthSq together keeps their ratio while bounding dot*dx; lengthSq stops
      // halving at 2 or less, so it never reaches zero.
      while (Math.abs(dot) > 0x8FFF) {
        dot /= 2;
        if (Math.abs(lengthSq) > 2) lengthSq /= 2;
      }
      x1 += (dot * dx) / lengthSq;
      y1 += (dot * dy) / lengthSq;
    }

    dx = px - x1;
    dy = py - y1;

    return dx * dx + dy * dy;
  }

  public static boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
    return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
  }

  public static final int[] subtract(int[] a, int[] b) {
    int[] result = new int[a.length];
    for (int i = 0; i < a.length; ++i)
      result[i] = a[i] - b[i];
    return result;
  }

  public static final int[] add(int[] a, int[] b) {
    int[] result = new int[a.length];
    for (int i = 0; i < a.length; ++i)
      result[i] = a[i] + b[i];
    return result;
  }

  public static final int[] scale(int[] a, int b) {
    int[] result = new int[a.length];
    for (int i = 0; i < a.length; ++i)
      result[i] = a[i] * b;
    return result;
  }

  public static final int[] divide(int[] a, int b) {
    int[] result = new int[a.length];
    for (int i = 0; i < a.length; ++i)
      result[i] = a[i] / b;
    return result;
  }

  public static final int squaredLength(int[] a) {
    int result = 0;
    for (int i = 0; i < a.length; ++i)
      result += a[i] * a[i];
    return result;
  }
}
