/*
 * Holds a map tile whose image is a RecyclableBitmap. The tile can be built from a stream, from
 * full tile fields, or from a Bitmap already in memory.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;

import java.io.IOException;

import se.pridatra.model.MapTile;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.util.GridPoint;

public final class BitmapTile extends MapTile {

	public BitmapTile(CountingDataInputStream in) throws IOException {
		super(in);
	}

	public BitmapTile(
		int type,
		int tileX, 
		int tileY, 
		int zoomID, 
		int sea, 
		float res, 
        boolean external, 
        long timestamp, 
        long seq,
        byte[] data) {
		super(type, tileX, tileY, zoomID, sea, res, external,
				timestamp, seq, data);
	}

	public BitmapTile(int tileX, int tileY, int zoomID, int sea, float res, boolean external, Bitmap bitmap) {
		// Tiles backed by a Bitmap use type 1, timestamp and sequence -1, and no raw data.
		super(1, tileX, tileY, zoomID, sea, res, true, -1, -1, null);
		setImage(new RecyclableBitmap(bitmap));
	}

	/**
	 * The image must be a RecyclableBitmap or the cast throws. recycle() frees it whatever its
	 * recyclable flag says, so a Bitmap passed to the constructor above is freed here too.
	 */
	@Override
	public final void release() {
		((RecyclableBitmap) image).recycle();
		super.release();
	}

	public final String getKey() {
		// Uses the same dotted x.y.scale pattern as keyOf.
		return tileX + "." + tileY + "." + pixelsPerDegree;
	}

	public static String keyOf(GridPoint p) {
		return p.getX() + "." + p.getY() + "." + p.getWeight();
	}
}
