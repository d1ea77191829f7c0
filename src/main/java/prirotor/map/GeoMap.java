package prirotor.map;

import java.util.Vector;

import com.app.logging.Logger;
import prirotor.RouteException;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.config.LinearProjection;
import prirotor.config.MapProjection;
import prirotor.config.PerspectiveProjection;
import prirotor.config.RotatedProjection;
import prirotor.map.render.LayerException;

/**
 * GeoMap stores and updates the parameters needed for drawing a map.
 */
public final class GeoMap {

  private double geoCenterX;

  private double geoCenterY;

  private boolean dirty;

  private double geoHeight = 0;

  private double geoWidth = 0;

  private int width = 100;

  private int height = 100;

  private double widthHeightRatio = 1.0;

  private double polarAngle;

  private double cameraAt;

  private double umToDisplayPixel;

  private boolean loLaCenterProjection;

  private int rotation;

  private int updateCount;

  private final Vector layers;

  private LayerContext context;

  private MapProjection proj;

  private final int lengthUnit;

  private final double lengthUnitFactor;

  private int minScale;

  private int maxScale;

  private int background;

  private int sampling;

  /**
   * Length units are coded as integers. The factor converts one unit into meters: degrees use
   * about 111 km, meters use 1, and the two foot-like codes use 0.305 and 0.914. Any other code is
   * rejected.
   */
  private GeoMap(int lengthUnit) {
    this.polarAngle = 90.0D;
    this.rotation = 0;
    this.updateCount = 0;
    this.background = 16777215;
    this.umToDisplayPixel = 0.0003D;
    this.loLaCenterProjection = false;
    this.minScale = 0;
    this.maxScale = Integer.MAX_VALUE;
    this.sampling = 4096;

    this.lengthUnit = lengthUnit;

    switch (this.lengthUnit) {
    case 111111111:
      this.lengthUnitFactor = 111000D;
      break;

    case 1000:
      this.lengthUnitFactor = 1D;
      break;

    case 305:
      this.lengthUnitFactor = 0.305D;
      break;

    case 914:
      this.lengthUnitFactor = 0.914D;
      break;

    default:
      throw new IllegalArgumentException("No such length unit.");
    }

    this.layers = new Vector();
    this.proj = new RotatedProjection();
  }

  /**
   * This copy constructor creates a new GeoMap that shares the layers of the
   * source map.
   * 
   * @param map the copy source
   */
  GeoMap(final GeoMap map) {
    this.polarAngle = 90.0D;
    this.rotation = 0;
    this.updateCount = 0;
    this.background = 16777215;
    this.umToDisplayPixel = 0.0003D;
    this.loLaCenterProjection = false;
    this.minScale = 0;
    this.maxScale = Integer.MAX_VALUE;
    this.sampling = 4096;

    /* get object references */
    this.lengthUnit = map.lengthUnit;
    this.lengthUnitFactor = map.lengthUnitFactor;
    this.layers = map.layers;
    this.proj = new RotatedProjection();
  }

  /**
   * Child order matters. Databases, datasets and labelers must appear before the layers that use
   * them. Layers whose creation throws LayerException are skipped, while a ConfigException closes
   * the context and aborts.
   */
  public GeoMap(final Config config) throws ConfigException {
    this(lengthUnitOf(config));

    // Get default map parameters
    this.loadParameters(config);

    LayerContext context = new LayerContext();

    this.context = context;

    try {
      final Config[] children = config.getChildren();

      for (int i = 0; i < children.length; i++) {
        final Config child = children[i];
        final String className = child.getName();

        if (className.equals("MapParameters")) {
          // Parameters are loaded from this child, overriding the map defaults.
          this.loadParameters(child);
          continue;

        }

        if (className.equals("GeoDatabase")) {
          try {
            context.getManager().addDatabase(child);
          } catch (RouteException ex) {
            throw new ConfigException(ex.toString());
          }
        } else if (className.equals("GeoDataset")) {
          try {
            context.getManager().addDataset(child);
          } catch (RouteException ex) {
            throw new ConfigException(ex.toString());
          }
        } else if (className.equalsIgnoreCase("Labeler")) {
          context.getResourceCache().configure(child);
        } else {
          try {
            final Layer layer = this.createLayer(className, child);
            if (layer != null) {
              this.layers.addElement(layer);
              // Each layer gets its own projection, built from the layer's scale factors and the
              // current map view.
              layer.setProjection(this.projectionFor(layer.getProjection(), layer.getScaleX(),
                layer.getScaleY()));
            }
          } catch (final LayerException e) {
            continue;
          }
        }
      }
    } catch (ConfigException e) {
      // Close resources and rethrow on failure
      context.close();
      throw e;
    }

  }

  private static int lengthUnitOf(final Config config) throws ConfigException {
    String lengthUnit = config.getString("lengthUnitCode");

    // A missing unit, "meter", "metre" or "9001" means meters. "degree", "9102" or "9122" means
    // degrees.
    if ((lengthUnit == null) || lengthUnit.equalsIgnoreCase("meter")) {
      return 1000;
    } else if (lengthUnit.equalsIgnoreCase("metre")) {
      return 1000;
    } else if (lengthUnit.equals("9001")) {
      return 1000;
    } else if (lengthUnit.equalsIgnoreCase("degree")) {
      return 111111111;
    } else if (lengthUnit.equals("9102")) {
      return 111111111;
    } else if (lengthUnit.equals("9122")) {
      return 111111111;
    } else {
      throw new ConfigException("unknown lengthUnitCode '" + lengthUnit + "'");
    }

  }

  private Layer createLayer(final String className, final Config config)
    throws LayerException, ConfigException {
    try {
      if (className.equals("CustomLayer")) {
        return new CustomLayer(config);

      } else if (className.equals("LineLayer") || className.equals("FatLineLayer")) {
        return new LineLayer(config, this.context);

      } else if (className.equals("PolygonLayer")) {
        return new ColorAttributeLayer(config, this.context);

      } else if (className.equals("LabelLayer") || className.equals("LabelLayer2")) {
        return new LabelLayer(config, this.context);

      } else if (className.equals("SymbolLayer")) {
        return new SymbolLayer(config, this.context);

      } else if (className.equals("RouteLayer")) {
        return new RouteLayer(config);

      } else {
        // Unknown element names are ignored rather than rejected.
        return null;
      }
    } catch (final LayerException e) {
      throw e;
    } catch (final Exception e) {
      // Any other failure in a layer constructor becomes a ConfigException, which aborts the map.
      throw new ConfigException(e.toString());
    }
  }

  private void loadParameters(final Config config) throws ConfigException {
    this.width = config.getInt("width", this.width);
    this.height = config.getInt("height", this.height);
    this.umToDisplayPixel = config.getDouble("displayPixelWidthM", this.umToDisplayPixel);
    this.geoCenterX = config.getDouble("geoCenterX", this.geoCenterX);
    this.geoCenterY = config.getDouble("geoCenterY", this.geoCenterY);

    if (config.hasAttribute("widthHeightRatio")) {
      if (config.getString("widthHeightRatio").equals("adaptive")) {
        this.loLaCenterProjection = true;
      } else {
        this.widthHeightRatio = config.getDouble("widthHeightRatio", this.widthHeightRatio);
      }
    }

    // An explicit loLaCenterProjection attribute overrides the adaptive widthHeightRatio setting.
    this.loLaCenterProjection = config.getBoolean("loLaCenterProjection", this.loLaCenterProjection);

    this.minScale = config.getInt("minScale", this.minScale);
    this.maxScale = config.getInt("maxScale", this.maxScale);

    // An adaptive projection with a non-degree unit throws IllegalArgumentException here.
    if (config.getString("projection", "").equalsIgnoreCase("adaptive")) {
      this.setLoLaCenterProjection(true);
    }

    // When both extents are given they are stored as they are, without marking dirty or updating
    // sampling.
    if (config.hasAttribute("geoWidth") && config.hasAttribute("geoHeight")) {
      // Both extents given: take them as they are, without applying
      // the widthHeightRatio.
      this.geoWidth = config.getDouble("geoWidth", this.geoWidth);
      this.geoHeight = config.getDouble("geoHeight", this.geoHeight);
    } else {
      if (config.hasAttribute("geoWidth")) {
        this.setGeoWidth(config.getDouble("geoWidth", this.geoWidth));
      }

      if (config.hasAttribute("geoHeight")) {
        this.setGeoHeight(config.getDouble("geoHeight", this.geoHeight));
      }
    }

    this.background = StyleParser.parseColor(config, "background", this.background);
    // The scale is applied last, so it uses the pixel height already loaded and overrides any
    // geoHeight.
    if (config.hasAttribute("scale")) {
      this.setResolution(config.getInt("scale", this.proj.getScale()));
    }
  }

  /**
   * Picks the latitude edge nearest the equator, or 0 when the view crosses it, and caps it at 65
   * degrees. The ratio is then 1/cos(latitude). For example, 60 degrees gives 2.0, and the cap
   * keeps it at or below about 2.37.
   */
  private void updateWidthHeightRatio() {
    final double centerY = this.geoCenterY;
    final double lower = centerY - (this.geoHeight / 2.0);
    final double upper = centerY + (this.geoHeight / 2.0);
    double latitude;

    if ((lower * upper) < 0.0) {
      latitude = 0.0;
    } else if (centerY < 0.0) {
      latitude = centerY + (this.geoHeight / 2.0);
    } else {
      latitude = centerY - (this.geoHeight / 2.0);
    }

    latitude = Math.abs(latitude);

    if (latitude > 65.0) {
      latitude = 65.0;
    }

    this.widthHeightRatio = 1 / Math.cos((latitude * Math.PI) / 180);
  }

  /**
   * Sets the width in pixels.
   * 
   * @param width the width in pixels.
   */
  public final void setWidth(final int width) {

    if (this.width != width) {
      this.markDirty(true);
      this.width = width;
      this.updateSampling();
    }
  }

  /**
   * Sets the height in pixels.
   * 
   * @param height the height in pixels.
   */
  public final void setHeight(final int height) {

    if (this.height != height) {
      this.markDirty(true);
      this.height = height;
      this.updateSampling();
    }
  }

  /**
   * Sets the height and width in pixels. This is the only way to set both
   * parameters in a single invocation.
   * 
   * @param width the widht in pixels.
   * @param height the height in pixels.
   */
  final void setSize(final int width, final int height) {

    if ((this.width != width) || (this.height != height)) {
      this.width = width;
      this.height = height;
      this.markDirty(true);
      this.updateSampling();
    }
  }

  /**
   * Gets the width in pixels.
   * 
   * @return the width in pixels.
   */
  public final int getWidth() {
    return this.width;
  }

  /**
   * Gets the height in pixels.
   * 
   * @return the height in pixels.
   */
  public final int getHeight() {
    return this.height;
  }

  /**
   * Gets the horizontal coordinate of this GeoMap's center.
   * 
   * @return the horizontal coordinate of the center.
   */
  public final double getCenterX() {
    return this.geoCenterX;
  }

  /**
   * Gets the vertical coordinate of this GeoMap's center.
   * 
   * @return the vertical coordinate of the center.
   */
  public final double getCenterY() {
    return this.geoCenterY;
  }

  /**
   * Gets the height of the real world coordinate rectangle.
   * 
   * @return the vertical extension of the GeoMap's area of interest
   */
  public final double getGeoHeight() {
    return this.geoHeight;
  }

  /**
   * Sets the height of the real world coordinate rectangle (= the zoom level)
   * from a scale value.
   * 
   * @param resolution the scale
   */
  public final void setResolution(final int resolution) {
    // Converts a scale to a geo height: scale × pixel height × pixel size in meters ÷ meters per
    // unit. For example, 10000 × 100 × 0.0003 ÷ 1 gives 300 meters.
    final double value =
      (((double) resolution * this.height * this.umToDisplayPixel) / this.lengthUnitFactor);

    this.setGeoHeight(value);
  }

  /**
   * Reads the scale back from the projection, which updateSampling keeps current.
   */
  public final int getResolution() {
    return this.proj.getScale();
  }

  /**
   * Sets the horizontal coordinate of the center.
   * 
   * @param x the new horizontal coordinate of the center.
   */
  public final void setCenterX(final double x) {
    // Moving the center can change the latitude-based ratio, so the geo width is derived again.
    if (this.geoCenterX != x) {
      this.markDirty(true);
      this.geoCenterX = x;
      this.updateGeoWidth();
      this.updateSampling();
    }
  }

  /**
   * Sets the vertical coordinate of the center.
   * 
   * @param y the new vertical coordinate of the center.
   */
  public final void setCenterY(final double y) {
    if (this.geoCenterY != y) {
      this.markDirty(true);
      this.geoCenterY = y;
      this.updateGeoWidth();
      this.updateSampling();
    }
  }

  /**
   * Sets the real world height of this GeoMap.
   * 
   * @param height the real world height.
   */
  public final void setGeoHeight(final double height) {
    if (this.geoHeight != height) {
      this.markDirty(true);
      this.geoHeight = height;

      if (this.width == 0) {

        /*
         * Without a width in pixels, use the same extent for both directions.
         */
        this.geoWidth = this.geoHeight;
      } else {
        this.updateGeoWidth();
      }

      this.updateSampling();
    }
  }

  /**
   * Sets the real world width of this GeoMap. The width and the widthHeightRatio
   * will determine the height.
   * 
   * @param width the real world width.
   */
  public final void setGeoWidth(final double width) {
    if (this.geoWidth != width) {
      this.markDirty(true);
      this.geoWidth = width;

      if (this.width == 0) {
        // Without a width in pixels, use the same extent
        // for both directions.
        this.geoHeight = this.geoWidth;
      } else {
        if (this.loLaCenterProjection) {
          this.updateWidthHeightRatio();
        }
        
        // geoHeight = geoWidth × height ÷ width ÷ ratio. For example, 400 × 100 ÷ 200 ÷ 1 gives
        // 200.
        this.geoHeight = (this.geoWidth * this.height) / this.width / this.widthHeightRatio;
      }

      this.updateSampling();
    }
  }

  /*
   * Derives the real world width from the real world height.
   */
  private void updateGeoWidth() {

    if (this.loLaCenterProjection) {
      this.updateWidthHeightRatio();
    }

    // The inverse of setGeoWidth: geoWidth = ratio × geoHeight × width ÷ height. Height must not
    // be zero.
    this.geoWidth = this.widthHeightRatio / this.height * (this.geoHeight * this.width);
  }

  /**
   * projects point (x,y) in the current coordinate plane into point (s,t) on the
   * screen.
   * 
   * @param x the horizontal coordinate
   * @param y the vertical coordinate
   * @param st the resulting array [s,t]
   */
  public final void toScreen(final double x, final double y, final int[] st) {
    this.proj.toScreen(new double[] { x, y }, st);
  }

  public final int getBackground() {
    return this.background;
  }

  final Vector getLayers() {
    return this.layers;
  }

  /**
   * Sets the ratio without recomputing either extent or marking the map dirty.
   */
  public final void setWidthHeightRatio(final double ratio) {
    this.widthHeightRatio = ratio;
  }

  public final double getPolarAngle() {
    return this.polarAngle;
  }

  public final int layerCount() {
    return this.layers.size();
  }

  public final Layer getLayer(final int i) {
    return (Layer) this.layers.elementAt(i);
  }

  public final void setLoLaCenterProjection(final boolean enable) {
    // Adaptive center projection only makes sense for degree coordinates.
    if (enable && (this.lengthUnit != 111111111)) {
      throw new IllegalArgumentException("Cannot use LoLaCenterProjection with length unit != DEGREE");
    }

    this.loLaCenterProjection = enable;
  }

  /**
   * Picks the smallest power of two of at least 8 pixels per geo unit, starting from 1 and
   * stopping at 2^21. For example, 8 ÷ (400/200) = 4 gives a sampling of 4. The projection is then
   * rebuilt with scale 1/sampling.
   */
  private void updateSampling() {
    final double requestedScale = 1d / (this.geoWidth / this.width / 8.0);

    int power = 1;
    int exponent = 31;
    while ((power < requestedScale) && (exponent > 10)) {
      power <<= 1;
      exponent--;
    }

    this.sampling = power;
    this.proj = this.projectionFor(this.proj, 1 / ((double) this.sampling), 1 / ((double) this.sampling));
  }

  /**
   * The projection type follows the view. A tilted view uses the perspective projection, no
   * rotation uses the linear one, and any other rotation uses the rotated one. An existing
   * projection of the right type is reused.
   */
  final MapProjection projectionFor(MapProjection proj, double scaleX, double scaleY) {
    if (this.polarAngle < 90D) {
      if ((proj == null) || !(proj instanceof PerspectiveProjection)) {
        proj = new PerspectiveProjection();
      }
    } else if ((this.rotation % 360) == 0) {
      if ((proj == null) || !(proj instanceof LinearProjection)) {
        proj = new LinearProjection();
      }
    } else if (proj == null || !(proj instanceof RotatedProjection)) {
      proj = new RotatedProjection();
    }

    // A zero X scale means the map's own sampling is used for both axes.
    if (scaleX == 0) {
      scaleX = 1 / ((double) this.sampling);
      scaleY = scaleX;
    }

    proj
      .configure(this.geoCenterX, this.geoCenterY, this.geoWidth, this.geoHeight, this.width,
        this.height, scaleX, scaleY, -this.rotation, this.polarAngle, this.umToDisplayPixel
          / this.lengthUnitFactor);

    return proj;
  }

  /**
   * @return <code>true</code> if this map is marked as dirty
   */
  public final boolean isDirty() {
    return this.dirty;
  }

  /**
   * Sets or resets the dirty mark. A map that was modified is marked as dirty to
   * avoid unnecessary work for user interface elements.
   * 
   * @param b <code>true</code> if the dirty mark is to be set
   */
  public final void markDirty(final boolean b) {
    // Only setting the mark counts as an update. Clearing it leaves the count alone.
    if (b) {
      this.updateCount++;
    }

    this.dirty = b;
  }

  /**
   * Copy the current view parameters into the target map.
   * 
   * @param target the updated copy
   */
  final void copyTo(final GeoMap target) {
    if (this.lengthUnit != target.lengthUnit) {
      Logger.forTag("prirotor.map.GeoMap").warn("updateCopy(): target GeoMap "
          + "coordinate system differs from source");
    }

    // Fields are copied raw first, so setGeoHeight in the target derives its width from the
    // source's ratio and size. The update count is then overwritten with the source's, and
    // sampling is recomputed last.
    target.widthHeightRatio = this.widthHeightRatio;
    target.width = this.width;
    target.height = this.height;
    target.geoCenterX = this.geoCenterX;
    target.geoCenterY = this.geoCenterY;
    target.rotation = this.rotation;
    target.polarAngle = this.polarAngle;
    target.loLaCenterProjection = this.loLaCenterProjection;
    target.umToDisplayPixel = this.umToDisplayPixel;
    target.background = this.background;
    target.setGeoHeight(this.geoHeight);
    target.markDirty(this.dirty);
    target.updateCount = this.updateCount;
    target.updateSampling();
  }

  public final int getMinScale() {
    return this.minScale;
  }

  public final int getMaxScale() {
    return this.maxScale;
  }

}
