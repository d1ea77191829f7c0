package prirotor.map;

import com.app.logging.Logger;
import prirotor.DatasetIterator;
import prirotor.FixedPoint;
import prirotor.RouteException;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.config.DataListener;
import prirotor.label.AbstractLabel;
import prirotor.label.LabelIterator;
import prirotor.label.LabelPlacer;
import prirotor.label.PlacementMode;
import prirotor.map.draw.CanvasPainter;
import prirotor.map.draw.TextStyle;
import prirotor.map.render.LayerException;

/**
Data layer that draws labels.
*/
public final class LabelLayer extends DatasetLayer {
	private static final String LOCATION = "prirotor.map.LabelLayer";
	
	/** True if this layer's labels are rotated. */
	private final boolean rotated;
	/** The font used during drawing. */
	private final TextStyle font;
	/** The color for text drawing. */
	private int textColor;
	/** The label placer. */
	private final LabelPlacer source;
	/** Provides the text of the labels. */
	private LabelText labelText;
	/** Iterator that returns the placed labels. */
	private LabelIterator labels;
	/** Color to draw optional shield rectangle behind text. */
	private int shieldColor = 0;
	/** Color to draw optional border around text. */
	private int haloColor = 0;
	/** Priority for labels. */
	private short priority = 10;
	/** The name of the attribute used to create a sub-priority value. */
	private String subPriorityAttribute = "";
	/** The multiplier applied to the value of subPriorityAttribute to get sub-priority. */
	private double subPriorityFactor = 1.0;
	/** The preferred label placement. */
	private PlacementMode placement = PlacementMode.corner;
	/** True if anti-aliasing should be used when drawing labels. */
	private boolean antialiasing = false;
	
	/**
	 * Reads the layer's label style from the configuration. Missing colors stay 0, which the draw
	 * code treats as "no shield" and "no halo".
	 */
	LabelLayer(Config config, LayerContext context) throws ConfigException, RouteException, LayerException {
		super(config, context);
		this.setPickable(config.getBoolean("pickable", false));
		// "intermediateVisible" takes precedence. The older "visibleDuringInteraction" key is used
		// only when it is absent, and both default to false.
		this.setIntermediateVisible(config.getBoolean("intermediateVisible", config.getBoolean("visibleDuringInteraction", false)));

		source = context.getResourceCache();
		rotated = config.getBoolean("rotated", false);
		font = StyleParser.parseFont(config, "font", TextStyle.defaultStyle());
		textColor = StyleParser.parseColor(config, "textColor", textColor);
		shieldColor = StyleParser.parseColor(config, "shieldColor", shieldColor);
		haloColor = StyleParser.parseColor(config, "haloColor", haloColor);
		// The value is narrowed to short, so configured priorities outside -32768..32767 wrap
		// around.
		priority = (short)config.getInt("priority", priority);
		subPriorityFactor = config.getDouble("subPriorityFactor", subPriorityFactor);
		subPriorityAttribute = config.getString("subPriorityAttribute", "");
		
		// Only the low 8 bits survive the cast. For example, 300 becomes 44.
		byte pointDistance = (byte)config.getInt("pointDistance", 0);
		
		antialiasing = config.getBoolean("antialiasing", antialiasing);
		
		PlacementMode p;
		// Without "placementPreferences" the CORNER default is kept. Any name other than the four
		// listed ones fails the whole layer.
		if (!config.hasAttribute("placementPreferences")) {
			p = placement;
		} else {
			String name = config.getString("placementPreferences");
			if (name.equals("CORNER")) {
				p = PlacementMode.corner;
			} else if (name.equals("CENTER")) {
				p = PlacementMode.center;
			} else if (name.equals("CENTER_AVERAGE")) {
				p = PlacementMode.centerAverage;
			} else if (name.equals("CENTER_FIX")) {
				p = PlacementMode.centerFix;
			} else {
				throw new ConfigException("Unknown placementPreferences: " + name);
			}
		}
		// pointDistance is applied on top of whichever mode was chosen.
		placement = p.withSign(pointDistance);
		
		// Without "case" or "textAttribute", labelText stays null and the case processors are
		// never installed.
		if (!config.hasAttribute("case") && !config.hasAttribute("textAttribute")) {
			return;
		}
		String textAttribute = config.getString("textAttribute", "");
		labelText = new LabelText(dataset, className, textAttribute, font);
		// "mixedCase" takes precedence over "case". A case value other than MIXED or UPPER keeps
		// the plain LabelText.
		if (config.getBoolean("mixedCase", false) || config.getString("case", "").equalsIgnoreCase("MIXED")) {
			this.setLabelText(new TitleCaseText());
		} else if (config.getString("case", "").equalsIgnoreCase("UPPER")) {
			this.setLabelText(new UpperCaseText());
		}
	}
	
	/** Rebuilds the placed labels when the map view changes. */
	@Override
	public final void update(boolean passive, DataListener renderer) {
		// Cleared before the base update so that a passive, inactive or iterator-less update
		// leaves nothing for draw() to paint.
		labels = null;
		super.update(passive, renderer);
		if (!this.isActive()) return;
		synchronized (lock) {
			try {
				if (passive || iterator == null) return;
				// When no sub-priority attribute is configured, 32767 is passed as the attribute
				// index.
				labels = new LabelIterator(this.iterator, source, labelText, placement, priority, this.getProjection(),
						rotated, this.subPriorityAttribute.length() == 0
								? (short)32767 : dataset.getItemByName(className).indexOf(subPriorityAttribute),
						subPriorityFactor);
			} catch (RouteException re) {
				Logger.forTag(LOCATION).errorWithCause("failed to setup label filter", re);
				// Setup failures are logged and then escalated to an Error, which aborts the
				// caller's update.
				throw new Error(re.getMessage());
			}
		}
	}
	
	/**
	Draws the placed labels on the painter.
	*/
	@Override
	public final void draw(CanvasPainter painter, DatasetIterator iterator) {
		// The painter's anti-alias setting is restored in the finally block, so this layer's
		// setting never leaks to other layers.
		boolean saveAntialiasing = painter.isAntiAlias();
		painter.setAntiAlias(antialiasing);
		try {
			synchronized (lock) {
				if (labels == null) {
					return;
				}
				try {
					LabelIterator labels = this.labels;
					if (font != null) {
						painter.setTextStyle(font);
					}
					painter.setColor(textColor);
					String unicodeErrors = null;
					while (this.labels.skip()) {
						AbstractLabel label = (AbstractLabel)this.labels.getCurrentLabel();
						if (rotated) {
							try {
								int vx = label.right - label.left;
								int vy = label.bottom - label.top;
								// The length of the label's baseline vector is taken in fixed
								// point. The long multiplication keeps large coordinates from
								// overflowing int.
								int normal = FixedPoint.toInt(FixedPoint.sqrt((long)vx * vx + (long)vy * vy));
								// avoid division by zero
								if (normal != 0) {
									String text = label.text;
									// The direction is scaled to 8 fractional bits. For a
									// horizontal baseline with vx=100 and normal=100, dx=256 and
									// dy=0.
									int dx = (vx << 8) / normal;
									int dy = (vy << 8) / normal;
									int cx = (label.left + label.right) / 2;
									int cy = (label.top + label.bottom) / 2;
									// draw border?
									if (haloColor != 0) {
										painter.setColor(haloColor);
										// The halo is drawn as four copies offset by one pixel
										// before the text itself, so the text ends up on top.
										painter.drawRotatedText(text, cx - 1, cy, dx, dy, 3);
										painter.drawRotatedText(text, cx + 1, cy, dx, dy, 3);
										painter.drawRotatedText(text, cx, cy - 1, dx, dy, 3);
										painter.drawRotatedText(text, cx, cy + 1, dx, dy, 3);
										painter.setColor(textColor);
									}
									painter.drawRotatedText(text, cx, cy, dx, dy, 3);
								}
							} catch (Exception ex) {
								// Only the last failing label is remembered. Drawing continues and
								// a single error is logged after the loop.
								unicodeErrors = "Failed to draw rotated string " + label.text;
							}
						} else {
							if (!label.hidden) {
								String text = label.text;
								int left = label.left;
								int top = label.top;
								drawText(painter, text, left, top, label);
							}
						}
					}
					if (unicodeErrors != null) {
						Logger.forTag(LOCATION).error(unicodeErrors);
					}
				} catch (RouteException re) {
					Logger.forTag(LOCATION).errorWithCause("Failed to draw labels", re);
				}
			}
			// The placed labels are consumed by one draw, so another draw without an update paints
			// nothing.
			this.labels = null;
		} finally {
			painter.setAntiAlias(saveAntialiasing);
		}
	}

    /**
    Draws label text, with the optional shield and halo.
    */
    private void drawText(CanvasPainter painter, String text, int left, int top, AbstractLabel label) {
		// draw shield?
		if (shieldColor != 0) {
			int x = label.left - 3;
			// The shield is vertically centred on label.top and extends 3 pixels left of the text.
			int y = label.top - label.size / 2;
			int w = label.priority + 5;
			int h = label.size;
			painter.setColor(shieldColor);
			painter.fillRect(x, y, w, h);
			// The shield always gets a 1-pixel gray outline, whatever shieldColor is.
			painter.setColor(0xFF808080);
			painter.setStrokeWidth(1);
			painter.strokeRect(x, y, w, h);
		}
		painter.setColor(textColor);
		// have border?
		if (haloColor != 0) {
			painter.setColor(haloColor);
	    	painter.drawText(text, left - 1, top, 6);
			painter.drawText(text, left + 1, top, 6);
			painter.drawText(text, left, top - 1, 6);
			painter.drawText(text, left, top + 1, 6);
			painter.setColor(textColor);
		}
    	painter.drawText(text, left, label.top, 6);
    }
    
    /**
    Sets a LabelText instance that implements case processing. The passed instance replaces the
    current instance. The current text index and font are copied to the passed instance.
    
    @param text The new text processor.
    */
    private void setLabelText(LabelText text) {
    	// The text index comes from the current instance, so labelText must already be set when
    	// this is called.
    	text.setTextIndex(labelText.getTextIndex());
    	labelText = text;
    	labelText.setFont(font);
    }
}
