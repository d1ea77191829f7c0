package prirotor.map;

import prirotor.config.Config;
import prirotor.config.DataListener;
import prirotor.config.LinearProjection;
import prirotor.config.MapProjection;
import prirotor.map.draw.CanvasPainter;

/**
Base class of map layers. Holds the name, visibility, pickability, scale limits, failure and
activity state, attributes and the projection of a layer.
*/
public abstract class Layer {
	/** Internal layer name. Can be used by the application to identify the layer. */
	private String name = "";
	/** True if this layer is visible. */
	private boolean visible = true;
	/** True if this layer is visible during interaction. */
	private boolean intermediateVisible = true;
	/** True if this layer can be picked. */
	private boolean pickable = true;
	/** The minimum scale at which this layer is visible. */
	private int minScale = 0;
	/** The maximum scale at which this layer is visible. */
	private int maxScale = Integer.MAX_VALUE;
	/** True when drawing this layer failed. */
	private boolean failed = false;
	/** True if this layer is active. */
	private boolean active = true;
	/** True if this layer is synchronous. */
	private boolean synchronous = true;
	/** The horizon factor of this layer. */
	private double horizonFactor = 4.0;
	/** The style attribute keys and values. */
	private String[] attributeKeys = null, attributeValues = null;
	/** The layer-specific projection. */
	private MapProjection projection = new LinearProjection();
	
	/** Can be called by subclasses that do not use configuration. */
	protected Layer() {
	}
	
	/**
	Creates a layer and reads its common properties.
	
	@param config An object that contains the properties for this layer.
	*/
	protected Layer(Config config) {
		name = config.getString("name", name);
		visible = config.getBoolean("visible", visible);
		// An explicit "visible" setting also becomes the default for intermediateVisible.
		// Otherwise intermediateVisible keeps its own default of true.
		if (config.hasAttribute("visible")) {
			intermediateVisible = config.getBoolean("intermediateVisible", visible);
		} else {
			intermediateVisible = config.getBoolean("intermediateVisible", intermediateVisible);
		}
		
		minScale = config.getInt("minScale", minScale);
		maxScale = config.getInt("maxScale", maxScale);
		pickable = config.getBoolean("pickable", pickable);
		horizonFactor = config.getDouble("horizonFactor", horizonFactor);
		synchronous = config.getBoolean("synchronous", synchronous);
	}
	
	/**
	Sets the name of this layer so it can be identified. 
	@param value The name of this layer.
	*/
	public final void setName(String value) {
		name = value;
	}
	
	/** Get the name of this layer. */
	public final String getName() {
		return name;
	}
	
	/** Returns the visibility of this layer. */
	public final boolean isVisible() {
		return visible;
	}
	
	/** Sets the visibility of this layer during interaction. */
	public final void setIntermediateVisible(boolean value) {
		intermediateVisible = value;
	}
	
	/** Returns true if the layer is visible during interaction. */
	public final boolean isIntermediateVisible() {
		return intermediateVisible;
	}
	
	/** This method controls whether the layer can be picked. */
	public final void setPickable(boolean value) {
		pickable = value;
	}
	
	/** Returns the minimum map view scale at which this layer may be visible. */
	public final int getMinScale() {
		return minScale;
	}
	
	/** Returns the maximum map view scale at which this layer may be visible. */
	public final int getMaxScale() {
		return maxScale;
	}
	
	/**
	Returns true when this layer can be displayed. The default implementation returns true.
	@param renderer The listener of the current placement.
	*/
	public boolean isDisplayable(DataListener renderer) {
		// Subclasses override this to hold back a placement until they can be shown.
		// LayerPlacer.allDisplayable checks this for visible layers only.
		return true;
	}
	
	/**
	Notifies this layer that it is not drawn in the current placement. The default implementation
	does nothing.
	*/
	public void reset() {
	}
	
	/** Sets whether this layer is synchronous. */
	public final void setSynchronous(boolean value) {
		synchronous = value;
	}
	
	/** Returns true when this layer is synchronous. */
	public final boolean isSynchronous() {
		return synchronous;
	}
	
	/** True if drawing this layer failed. */
	public final boolean hasFailed() {
		return failed;
	}
	
	/** Called by subclasses to indicate a failure. */
	protected final void setFailed(boolean value) {
		failed = value;
	}
	
	/** Returns true if this layer is active. */
	public final boolean isActive() {
		return active;
	}
	
	final void setActive(boolean value) {
		active = value;
	}
	
	/**
	Sets the attribute map to use during drawing.
	@param keys The attribute keys.
	@param values The attribute values.
	*/
	public final void setAttributes(String[] keys, String[] values) {
		attributeKeys = keys;
		attributeValues = values;
	}
	
	/**
	Returns the horizontal scaling factor. The default implementation returns 1.0.
	
	@return scaling factor.
	*/
	public double getScaleX() {
		return 1.0;
	}
	
	/**
	Returns the vertical scaling factor. The default implementation returns 1.0.
	
	@return scaling factor.
	*/
	public double getScaleY() {
		return 1.0;
	}
	
	/**
	Sets the projection of this layer.
	@param value The new projection.
	*/
	final void setProjection(MapProjection value) {
		projection = value;
	}
	
	/** Returns the layer-specific projection. */
	public final MapProjection getProjection() {
		return projection;
	}
	
	/** Returns the horizon factor used for this layer. */
	public final double getHorizonFactor() {
		return horizonFactor;
	}
	
	/** Draws this layer to the painter. */
	public abstract void draw(CanvasPainter painter);
	
	/** Called when the map view changes. */
	public abstract void update(boolean isIntermediate, DataListener renderer);
	
	/** Selects the pass of LayerPlacer in which this layer is placed and drawn. */
	public abstract boolean isReady();
}
