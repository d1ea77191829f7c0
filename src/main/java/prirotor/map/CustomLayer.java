/*
 * A map layer whose content is a fixed list of TextSymbol objects, built once from the
 * CustomSymbol children of its config. draw runs only when the projection's scale lies within the
 * layer's min/max range. It then culls each symbol by overlap with the view bounds and lets the
 * rest draw themselves. update does nothing, so the list never changes after construction. isReady
 * reports the flag read from the "background" attribute.
 */
package prirotor.map;

import java.util.Vector;

import prirotor.config.ConfigException;
import prirotor.config.Config;
import prirotor.config.DataListener;
import prirotor.config.DataLoader;
import prirotor.config.Geometry;
import prirotor.config.ImageCache;
import prirotor.config.MapProjection;
import prirotor.coords.PointBuffer;
import prirotor.map.draw.CanvasPainter;

/**
 * A layer that loads symbols from the config file.
 */
public final class CustomLayer extends Layer {

  private final Vector symbols = new Vector();

  private boolean visible = false;

  /**
   * Configured positions are divided by this value to get symbol coordinates, and
   * getScaleX/getScaleY report it to the map.
   */
  private final double scale = 2.2522522522522524E-6D;

  /**
   * Used by the public no-argument constructor: it reads no config and leaves the symbol list
   * empty.
   */
  private CustomLayer(final int irrelevant) {
  }

  CustomLayer(final Config config) throws ConfigException {
    super(config);

    this.visible = config.getBoolean("background", this.visible);

    this.loadSymbols(config);
  }

  private void loadSymbols(final Config config) throws ConfigException {

    final Config[] children = config.getChildren();
    for (int i = 0; i < children.length; i++) {

      // Only CustomSymbol children become symbols. Text, image and position are read from the
      // child config.
      if (children[i].getName().equals("CustomSymbol")) {

        final TextSymbol symbol = new TextSymbol();

        // A missing text attribute yields null, and TextSymbol then draws no label.
        final String text = children[i].getString("text", null);

        symbol.setText(text);

        if (children[i].hasAttribute("image")) {
          final String fileName = children[i].getString("image");
          // The image is requested only while DataLoader is active. The symbol is the listener, so
          // it gets the image later through onEvent and draws without it until then.
          if (DataLoader.isActive()) {
            ImageCache.getInstance().load(fileName, fileName, (byte) 3, symbol, null);
          }
        }

        final PointBuffer point = StyleParser.parsePoints(children[i], "position");

        // Exactly one point is required; zero or several points abort the whole layer.
        if ((point == null) || (point.getCount() != 1)) {
          throw new ConfigException("A CustomSymbol must be configured with a " + "position"
            + " attribute with x and y.");
        }

        // The quotients are cast to int, so fractional parts are truncated toward zero.
        symbol.setPosition((int) (point.getX(0) / this.scale), (int) (point.getY(0) / this.scale));

        this.symbols.addElement(symbol);
      }
    }
  }

  public CustomLayer() {
    this(0);
  }

  @Override
  public final void draw(final CanvasPainter painter) {
    boolean draw;
    final MapProjection proj = this.getProjection();

    if (proj != null) {
      /* check the scale */
      if (proj == null) {
        draw = true;
      } else {
        final int scale = proj.getScale();
        // Both bounds are inclusive.
        draw = (scale >= this.getMinScale()) && (scale <= this.getMaxScale());
      }

      /* draw features */
      if (draw) {
        final int[] pos = new int[2];
        final int[] wh = new int[2];
        final int[] viewport = new int[4];
        // The array is filled by getViewport and then by getBounds; the overlap test reads what
        // the second call leaves in it.
        proj.getViewport(viewport);
        proj.getBounds(viewport);

        for (int i = 0; i < this.symbols.size(); i++) {
          final MapDrawable drawable = (MapDrawable) this.symbols.elementAt(i);

          // pos and wh are refilled for each symbol before the overlap test.
          drawable.computeBounds(pos, wh, proj);

          if (Geometry.overlaps(viewport[0], viewport[1], viewport[2], viewport[3], pos[0],
            pos[1], wh[0], wh[1])) {
            drawable.draw(painter, proj);
          }
        }
      }
    }
  }

  @Override
  public final void update(final boolean sameView, final DataListener listner) {
    /* do nothing */
  }

  @Override
  public final boolean isReady() {
    return this.visible;
  }

  @Override
  public final double getScaleX() {
    return this.scale;
  }

  @Override
  public final double getScaleY() {
    return this.scale;
  }

}
