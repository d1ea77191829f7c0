package se.pridatra.palette.api;

import java.util.Vector;

import se.pridatra.core.request.Cancellable;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.model.GeoPoint;

/**
 * The on-board maps: answers position and map tile requests on the device instead of the
 * server.
 */
public interface Renderer {
  /** True when the device can run the on-board maps. */
  public boolean isVisible();

  /** True when the on-board maps are in use. */
  public boolean isDirty();

  /** True when the on-board maps cover location with roads. */
  public boolean canDraw(GeoPoint location);

  /** Looks up location and answers pipeline. */
  public void drawItem(GeoPoint location, ResponseListener pipeline);

  /** Renders the map tiles around location and answers responder. */
  public Cancellable layoutItem(GeoPoint location, float scale, int width, int height,
      Vector source, ResponseListener responder);
}
