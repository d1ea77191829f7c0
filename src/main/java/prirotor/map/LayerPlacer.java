package prirotor.map;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import prirotor.config.DataListener;
import prirotor.map.draw.CanvasPainter;

/**
Updates and draws the layers of a map. Layers whose isReady() is true are handled in a first
pass, the others in a second pass.
*/
public final class LayerPlacer {
	/** Passed to the layers on update and displayability checks. */
	private final DataListener renderer;
	
	/**
	Creates a new placement service.
	*/
	public LayerPlacer(DataListener renderer) {
		this.renderer = renderer;
	}
	
	/**
	Updates and draws the layers whose isReady() is true.
	
	@param painter The painter to draw on.
	@param forPrint Selects intermediate visibility instead of visibility, and is passed to update().
	@return true if no drawn layer failed.
	*/
	final boolean placeAll(GeoMap view, CanvasPainter painter, boolean forPrint) {
		// Layers are updated before they are drawn, so draw uses the projection and state computed
		// by update.
		updateFeatures(view, true, forPrint);
		return renderFeatures(view, painter, true, forPrint);
	}
	
	/**
	Updates and draws the layers whose isReady() is false, using their visibility.
	@return See placeAll().
	*/
	final boolean placeVisible(GeoMap view, CanvasPainter painter) {
	    updateFeatures(view, false, false);
	    return renderFeatures(view, painter, false, false);
	}
	
	/** Returns false if a visible layer whose isReady() is true is not displayable. */
	final boolean allDisplayable(GeoMap view) {
		for (Enumeration<Layer> iterator = view.getLayers().elements(); iterator.hasMoreElements();) {
			Layer layer = iterator.nextElement();
			if (!layer.isReady() || !layer.isVisible()) continue;
			if (!layer.isDisplayable(this.renderer)) {
				return false;
			}
		}
		return true;
	}

	/**
	Sets the projection of the matching visible layers and updates them.
	@param allVisible The isReady() value of the layers to update.
	@param forPrint Selects intermediate visibility instead of visibility, and is passed to update().
	*/
	private void updateFeatures(GeoMap view, boolean allVisible, boolean forPrint) {
		Enumeration<Layer> layers = view.getLayers().elements();
		try {
			while (layers.hasMoreElements()) {
				Layer layer = layers.nextElement();
				// Each pass handles only the layers whose isReady() matches allVisible.
				if (layer.isReady() != allVisible) continue;
				boolean isActive = forPrint ? layer.isIntermediateVisible() : layer.isVisible();
				if (isActive) {
					layer.setProjection(view.projectionFor(layer.getProjection(), layer.getScaleX(), layer.getScaleY()));
					layer.update(forPrint, this.renderer);
				}
			}
		} catch (NoSuchElementException nsee) {
			// the layer list changed during iteration
		}
	}
	
	/**
	Updates and draws all layers in two passes.
	@return true if no drawn layer failed.
	*/
	public final boolean place(GeoMap view, CanvasPainter canvas) {
		// The short-circuit skips the second pass when a first-pass layer failed.
		return placeAll(view, canvas, false) && placeVisible(view, canvas);
	}

	/**
	Draws the matching layers that are active and visible, and resets the other matching layers.
	@param canvas The canvas to draw to.
	@param allVisible The isReady() value of the layers to handle.
	@param forPrint Selects intermediate visibility instead of visibility.
	@return false if a drawn layer failed.
	*/
	private static boolean renderFeatures(GeoMap view, CanvasPainter canvas, boolean allVisible, boolean forPrint) {
		Enumeration layers = view.getLayers().elements();
		boolean result = true;
		try {
			while (layers.hasMoreElements()) {
				Layer layer = (Layer)layers.nextElement();
				if (layer.isReady() != allVisible) continue;
				boolean isActive = forPrint ? layer.isIntermediateVisible() : layer.isVisible();
				if (layer.isActive() && isActive) {
					layer.draw(canvas);
					if (layer.hasFailed()) {
						result = false;
					}
				} else {
					// Inactive or hidden layers are reset so they can drop state from earlier
					// placements.
					layer.reset();
				}
			}
		} catch (NoSuchElementException nsee) {
			// the layer list changed during iteration
		}
		return result;
	}
}
