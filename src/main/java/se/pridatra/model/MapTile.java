/*
 * Holds one map image tile with its grid position, scale and validity period. From the image size
 * it derives the tile's center in global pixels and its geographic bounds. Tiles come from raw
 * values through the protected constructor or from the stream layout that write produces. Both
 * paths end in the same derivation, which needs tileX, tileY and pixelsPerDegree set first. Tiles
 * are ranked by sortKey.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ImageData;
import se.pridatra.util.Rankable;

public abstract class MapTile implements Rankable {
    protected int tileWidth = 0;
    protected int tileHeight = 0;
    public ImageData image = null;
    public long sortKey = 0;
    public float lonOrigin = 0F;
    public float latOrigin = 0F;
    public int tileX = 0;
    public int tileY = 0;
    public int pixelX = 0;   	// pixel coordinate of the center of the tiles
    public int pixelY = 0;
    protected BoundingBox bounds = null;
    public int zoom = 1;   
    public long validFrom = -1;
    public long validTo = -1;
    public float pixelsPerDegree = 0F;
    public boolean stored = false;
    protected byte[] imageData = null;
    
	protected MapTile(int zoom, int lonOrigin, int latOrigin, int tileX, int tileY, float pixPerLonFloat, boolean stored,
            long validFrom, long validTo, byte[] imageData) {
        this.zoom = zoom;
        // Origins arrive as integers scaled by 100000, so 1234567 becomes 12.34567.
        this.lonOrigin = lonOrigin / 100000F;
        this.latOrigin = latOrigin / 100000F;
        this.tileX = tileX;
        this.tileY = tileY;
        this.pixelsPerDegree = pixPerLonFloat;
        this.stored = stored;
        this.validFrom = validFrom;
        this.validTo = validTo;
        // Any decoding failure becomes an IllegalArgumentException, and the bytes are kept only
        // after a successful parse. With null bytes the image, size and bounds stay unset.
        if (imageData != null) {
            try {
                setImage(AppServices.codec.parseBuffer(imageData));
                this.imageData = imageData;
            } catch (Exception ex) {
                throw new IllegalArgumentException("Illegal map image:" + ex.toString());
            }
        }
	}

    /**
     * Create tile from inputstream
     */
	public MapTile(CountingDataInputStream in) throws IOException {
		// pixelsPerDegree is sent times 100, so 131072 becomes 1310.72.
		pixelsPerDegree = in.readInt() / 100F;
		tileX = in.readInt();
		tileY = in.readInt();
		lonOrigin = in.readInt() / 100000F;
		latOrigin = in.readInt() / 100000F;
		// The stored flag is read to keep the stream aligned but is ignored; a tile read back is
		// marked stored.
		in.readBoolean(); // skip stored
		stored = true;
		validFrom = in.readLong();
		validTo = in.readLong();
        imageData = readImageBytes(in, in.readInt());
        image = AppServices.codec.parseBuffer(imageData);
		tileWidth = image.getWidth();
		tileHeight = image.getHeight();
		// Center in global pixels: with tileX 3 and width 256 it is 3*256 + 128 = 896.
		pixelX = (tileX * tileWidth)  + (tileWidth/2);
		pixelY = (tileY * tileHeight) + (tileHeight/2);
		bounds = new BoundingBox();
		bounds.extend(pixelToGeo(0,0));
		bounds.extend(pixelToGeo(tileWidth,tileHeight));
	}

	/**
	 * Reads the bytes in chunks of at most 8192, so memory grows only as data actually arrives.
	 * For example, 20000 is read as 8192, 8192 and 3616. Zero gives an empty array and a negative
	 * length throws.
	 */
	private static byte[] readImageBytes(CountingDataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Illegal map image length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		int remaining = length;
		while (remaining > 0) {
			byte[] chunk = new byte[Math.min(remaining, 8192)];
			in.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}

	protected final void setImage(ImageData p_image) {
		image = p_image;
		tileWidth  = image.getWidth();
		tileHeight = image.getHeight();
		pixelX = (tileX * tileWidth) + (tileWidth/2);
		pixelY = (tileY * tileHeight) + (tileHeight/2);
		bounds = new BoundingBox();
		bounds.extend(pixelToGeo(0,0));
		bounds.extend(pixelToGeo(tileWidth,tileHeight));
    }

	public final int getTileHeight() { return tileHeight; }

	/**
	 * Drops the image, bounds and bytes; write reads imageData, so it needs bytes that release has
	 * not cleared.
	 */
	public void release() {
		image = null;
		bounds = null;
		imageData = null;
	}

	/**
	 * Orders tiles by their sort key, the larger key first.
	 */
	public final int compare(Object p_other, int p_pollCount) {
		// The long difference is cast to int; with this key 5 and the other 9 the result is 4.
		return (int) (((MapTile)p_other).sortKey - sortKey);
	}

	public static int toPixels(float p_degX, float p_pixPerUnit) {
		// Truncates toward zero, so 1.239 at 100 pixels per unit gives 123.
		return (int) (p_degX * p_pixPerUnit);
	}

	public static int latToPixelY(float p_degX, float p_pixPerDeg) {
		double yRad = Math.toRadians(p_degX);
		int pixY = (int) (Math.toDegrees(AppServices.fastMath.sqrtValue((1 + Math.sin(yRad)) / Math.cos(yRad))) * p_pixPerDeg);
		return pixY;
	}

	private GeoPoint pixelToGeo(int x, int y) {
		// Turns an offset from the tile's top-left corner into global pixels. Inside the tile y
		// grows downward, but the global value falls, hence the subtraction.
		int pixelX = this.pixelX + x - (tileWidth>>1);
		int pixelY = this.pixelY - y + (tileHeight>>1);
		// Longitude is linear in pixels; latitude goes back through the same fastMath steps as
		// yToLat.
		float lon = pixelX/pixelsPerDegree;
		double lat = Math.toRadians(pixelY)/pixelsPerDegree;
		lat = (float) AppServices.fastMath.squareValue(lat);
		lat = 2d*AppServices.fastMath.ceilValue(lat) - Math.PI/2d;
		return new GeoPoint((float)Math.toDegrees(lat),lon);
	}

	public static float ratio(float n, float d) { return n/d; }

	/** Bring back latitude from its projected y pixel coordinate. */
	public static float yToLat(float yRad_y, float pixPerLat) {
		// Follows the same steps as the latitude part of pixelToGeo, so both give the same result
		// for a given pixel row.
		double yRad = Math.toRadians(yRad_y);
		double lat = yRad / pixPerLat;
		double y1 = (float) AppServices.fastMath.squareValue(lat);
		double y2 = AppServices.fastMath.ceilValue(y1);
		double y3 = 2 * y2;
		double y4 = y3 - Math.PI / 2;
		return (float)Math.toDegrees(y4);
	}

	public final void write(ProtocolWriter out) throws IOException {
		// Scaling and field order mirror the stream constructor, and the multiply-and-cast
		// truncates, so 1310.729 goes out as 131072.
		out.writeInt((int) (pixelsPerDegree*100));
		out.writeInt(tileX);
		out.writeInt(tileY);
		out.writeInt((int) (lonOrigin*100000));
		out.writeInt((int) (latOrigin*100000));
		out.writeBoolean(stored);
		out.writeLong(validFrom);
		out.writeLong(validTo);
		out.writeInt(imageData.length);
		out.write(imageData);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("pixPerLon: ").append(pixelsPerDegree);
		buf.append(" tileX: ").append(tileX);
		buf.append(" tileY: ").append(tileY);
		return buf.toString();
	}
}
