package prirotor.map;

import prirotor.DatasetIterator;
import prirotor.GeoCursor;
import prirotor.PointArray;
import prirotor.RouteException;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.config.DataListener;
import prirotor.map.draw.CanvasPainter;
import prirotor.map.draw.OutlineRenderer;
import prirotor.map.render.ColumnBinding;
import prirotor.map.render.LayerException;

/** Draws vector items as lines. */
public final class LineLayer extends DatasetLayer {
	/** The horizontal boundary scaling factor. */
	private float scaleX;
	/** The vertical boundary scaling factor. */
	private float scaleY;
	/** The width applied if widthAttribute is null. */
	protected int width = 1;
	/** The line color. */
	protected int color = 0;
	/** The binding of the width attribute. */
	protected ColumnBinding widthAttribute = null;
	/** The binding of the color attribute. */
	protected ColumnBinding colorAttribute = null;
	/** Whether line drawing is antialiased. */
	private boolean antialiasing = false;
	/** Whether line drawing during interaction is antialiased. */
	private boolean antialiasDuringInteraction = true;

	/**
	Creates a line layer from the passed configuration.
	
	@param config The configuration details, not null.
	@param context Describes the environment of the new layer.
	*/
	LineLayer(Config config, LayerContext context)
			throws ConfigException, RouteException, LayerException {
		super(config, context);
		
		antialiasing = config.getBoolean("antialiasing", antialiasing);
		width = config.getInt("width", width);
		color = StyleParser.parseColor(config, "color", color);
		if (config.hasAttribute("widthAttribute")) {
			// The configured width is the binding's fallback value for items without a mapped key.
			widthAttribute = new ColumnBinding(new Integer(width));
			widthAttribute.bindColumn(dataset.getItemByName(className), config.getString("widthAttribute"));
		}
		if (config.hasAttribute("colorAttribute")) {
			colorAttribute = new ColumnBinding(new Integer(color));
			colorAttribute.bindColumn(dataset.getItemByName(className), config.getString("colorAttribute"));
		}
		String config_optimizeDuringInteraction
				= config.getString("optimizationDuringInteraction", "NONE");
		if (config_optimizeDuringInteraction.equals("THIN_LINES")
				|| config_optimizeDuringInteraction.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
			// In THIN_LINES modes the layer is marked forced. During interaction, draw() then uses
			// 1-pixel lines and ignores widthAttribute.
			this.setForced(true);
		}
		if (config_optimizeDuringInteraction.equals("NO_ANTIALIAS")
				|| config_optimizeDuringInteraction.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
			antialiasDuringInteraction = false;
		}
		
		if (config.hasAttribute("colorAttribute")) {
			// get color value mappings
			Config[] config_color = config.getChildren("color");
			if (config_color != null) {
				for (int iterator = 0; iterator < config_color.length; iterator += 1) {
					String key = config_color[iterator].getString("key");
					int value = StyleParser.parseColor(config_color[iterator], "value", color);
					try {
						colorAttribute.setValueByKey(key, new Integer(value));
					} catch (RouteException e) {
						throw new ConfigException("Configuration error: " + e.getMessage());
					}
				}
			}
		}

		// Width mappings are read only when "widthAttribute" is set, as they use widthAttribute. The child
		// "width" entries map keys to widths, with -1 when a value is missing.
		if (config.hasAttribute("widthAttribute")) {
			// get width value mappings
			Config[] config_width = config.getChildren("width");
			if (config_width != null) {
				for (int iterator = 0; iterator < config_width.length; iterator += 1) {
					String key = config_width[iterator].getString("key");
					int value = config_width[iterator].getInt("value", -1);
					try {
						widthAttribute.setValueByKey(key, new Integer(value));
					} catch (RouteException e) {
						throw new ConfigException("Configuration error: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	Draws the selected vector features as lines.
	
	@param canvas The surface or image to draw on.
	@param cascadedItem The items to draw.
	*/
	@Override
	public final void draw(CanvasPainter canvas, DatasetIterator cascadedItem) {
		if (cascadedItem == null) return;
		// Views tilted below 90 degrees draw lines as outlines through the projection. Otherwise
		// points are transformed and stroked directly.
		if (this.getProjection().getAngle() < 90) {
			OutlineRenderer renderer = new OutlineRenderer(canvas);
			synchronized (lock) {
				int outlineWidth = width;
				if (isIntermediate() && isForced()) {
					outlineWidth = 1;
				}
				int outlineColor = color;
				// iterate over items
				PointArray points = new PointArray();
				try {
					GeoCursor cursor = cascadedItem.getCursor();
					while (cascadedItem.advance(cursor)) {
						// get the modified color
						if (this.colorAttribute != null) {
							outlineColor = ((Integer)this.colorAttribute.getValue(cursor)).intValue();
						}
						if (widthAttribute != null) {
							if (!this.isIntermediate() || !this.isForced()) {
								outlineWidth = ((Integer)this.widthAttribute.getValue(cursor)).intValue();
							}
						}
						// get current item
						cursor.readRing(points);
						// draw the object to the output canvas
						renderer.setColor(outlineColor);
						// The width is first scaled by 3/2 in integer math, then multiplied by 8
						// and by the view scale. For example, width 3 gives 8*4=32 before scaling.
						renderer.drawOutline(points, (int)(8 * (outlineWidth * 3 / 2) * scaleX), (int)(8 * (outlineWidth * 3 / 2) * scaleY),
								this.getProjection());
					}
				} catch (RouteException re) {
					re.printStackTrace();
			    }
			}
		} else {
			boolean saveAntialiasing = canvas.isAntiAlias();
			// During interaction, anti-aliasing keeps the canvas's setting when NO_ANTIALIAS
			// optimization is configured.
			if (!this.isIntermediate() || this.antialiasDuringInteraction) {
				canvas.setAntiAlias(antialiasing);
			}
			try {
				synchronized (lock) {
					int width = this.width;
					if (isIntermediate() && isForced()) {
						width = 1;
					}
					int color = this.color;
					// iterate over items
					PointArray points = new PointArray();
					try {
						GeoCursor cursor = cascadedItem.getCursor();
						while (cascadedItem.advance(cursor)) {
							// get the modified color
							if (colorAttribute != null) {
								color = ((Integer)colorAttribute.getValue(cursor)).intValue();
							}
							if (widthAttribute != null && (!this.isIntermediate() || !this.isForced())) {
								width = ((Integer)widthAttribute.getValue(cursor)).intValue();
							}
							// get current item
							cursor.readRing(points);
							this.getProjection().transform(points);
							canvas.setColor(color);
							canvas.setStrokeWidth(width);
							canvas.strokePolyline(points);
						}
					} catch (RouteException re) {
						re.printStackTrace();
				    }
				}
			} finally {
				canvas.setAntiAlias(saveAntialiasing);
			}
		}
	}

	/**
	Called when the map view changes.
	This updates the boundary scaling factors.
	*/
	@Override
	public final void update(boolean passive, DataListener renderer) {
		super.update(passive, renderer);
		try {
			// compute a boundary scaling factor from the current view size
			scaleX = (float)1 / (float)(getDataset().getScaleRatio(0) * getProjection().getViewWidth() / getProjection().getMinY());
			scaleY = (float)1 / (float)(getDataset().getScaleRatio(1) * getProjection().getViewHeight() / getProjection().getMaxY());
		} catch (RouteException re) {
			re.printStackTrace();
		}
	}
}
