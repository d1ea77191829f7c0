/*
 * Base for map projections that keeps the map extent, view size, offsets, zoom and angle;
 * configure stores them and then calls the subclass update hook, after which project and unproject
 * convert between integer coordinates. transform and getBounds are built on those two abstract
 * methods.
 */
package prirotor.config;

import prirotor.PointArray;

public abstract class MapProjection {

  public MapProjection() {
  }
  
  public final void getViewport(int[] viewport) {
    viewport[0] = 0;
    viewport[1] = 0;
    viewport[2] = viewWidth;
    viewport[3] = viewHeight;
  }

  /**
   * Divides the two doubles by the xOffset and yOffset stored by configure, truncates them to
   * ints, and projects the result into output.
   */
  public final void toScreen(double[] input, int[] output) {
    int[] tmp = new int[2];
    tmp[0] = (int)(input[0] / originY);
    tmp[1] = (int)(input[1] / scaleY);
    project(tmp, output);
  }

  public abstract void project(int[] input, int[] output);
  public abstract void unproject(int[] input, int[] output);

  public final double getMinX() {
    return minX;
  }
  public final double getMaxX() {
    return maxX;
  }
  public final double getMinY() {
    return minY;
  }
  public final double getMaxY() {
    return maxY;
  }

  public final int getViewWidth() {
    return viewWidth;
  }
  public final int getViewHeight() {
    return viewHeight;
  }

  public final double getZoom() {
    return zoom;
  }
  public final double getAngle() {
    return angle;
  }

  public final int getScale() {
    return (int)(maxY/(originX*viewHeight));
  }

  protected final double getOriginX() {
    return originY;
  }

  protected final double getOriginY() {
    return scaleY;
  }

  /**
   * A zero maxY or minY is replaced by the reciprocal of xOffset or yOffset, and a zero view size
   * by 1; update runs last so subclasses see the new values.
   */
  public final void configure(double minX, double maxX, double minY, double maxY, int viewWidth, int viewHeight, double xOffset, double yOffset, double zoom, double angle, double yRatio) {

    this.minX = minX;
    this.maxX = maxX;
    this.maxY = maxY==0.0?1/xOffset:maxY;
    this.minY = minY==0.0?1/yOffset:minY;
    this.viewWidth = viewWidth==0?1:viewWidth;
    this.viewHeight = viewHeight==0?1:viewHeight;
    this.originX = yRatio;
    this.originY = xOffset;
    this.scaleY = yOffset;
    this.zoom = zoom;
    this.angle = angle;

    update();
  }

  /**
   * Projects only the first two values of each point in place, leaving further dimensions
   * untouched; project here gets one array as both input and output.
   */
  public void transform(PointArray points) {
    int[] data = points.getData();
    int ptSize = points.getDimension();
    int len = points.getCount() * ptSize;
    int[] tmp = new int[2];
    for (int i = 0 ; i < len; i += ptSize) {
      tmp[0] = data[i];
      tmp[1] = data[i + 1];
      project(tmp, tmp);
      data[i] = tmp[0];
      data[i + 1] = tmp[1];
    }
  }

  /**
   * Reads a screen rectangle as x1,y1,x2,y2 and overwrites it with the box enclosing all four
   * unprojected corners, so a rotated projection still yields a full cover.
   */
  public void getBounds(int[] bounds) {
    int[] tmp = new int[2];
    int[] a = new int[2];
    int[] b = new int[4];
    unproject(new int[] {bounds[0], bounds[1]}, tmp);
    unproject(new int[] {bounds[2], bounds[3]}, a);
    b[0] = Math.min(tmp[0], a[0]);
    b[1] = Math.min(tmp[1], a[1]);
    b[2] = Math.max(tmp[0], a[0]);
    b[3] = Math.max(tmp[1], a[1]);
    unproject(new int[] {bounds[0], bounds[3]}, tmp);
    unproject(new int[] {bounds[2], bounds[1]}, a);
    bounds[0] = Math.min(b[0], Math.min(tmp[0], a[0]));
    bounds[1] = Math.min(b[1], Math.min(tmp[1], a[1]));
    bounds[2] = Math.max(b[2], Math.max(tmp[0], a[0]));
    bounds[3] = Math.max(b[3], Math.max(tmp[1], a[1]));
  }

  protected abstract void update();

  private double minX = 0.0;
  private double maxX = 0.0;
  private double minY = 0.0;
  private double maxY = 0.0;

  protected int viewWidth = 100;
  protected int viewHeight = 100;

  private double originX;
  private double originY;
  private double scaleY;
  private double zoom;
  private double angle = 90;

}
