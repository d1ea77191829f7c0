package se.pridatra.util;

import java.util.Vector;

import se.pridatra.model.GeoPoint;

/**
 * A map tile request waiting in the RequestManager: the tiles wanted and the view they are for.
 */
final class PendingRequest {
    final Vector layers;
    final int tileWidth;
    final int tileHeight;
    final String mapName;
    final float zoom;
    final GeoPoint position;

    PendingRequest(RequestManager owner, Vector layers, int tileWidth, int tileHeight, String mapName, float zoom, GeoPoint position) {
        this.layers = layers;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.mapName = mapName;
        this.zoom = zoom;
        this.position = position;
    }
}
