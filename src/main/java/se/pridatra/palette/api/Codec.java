package se.pridatra.palette.api;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.model.MapTile;
import se.pridatra.route.guide.RouteListener;
import se.pridatra.util.ImageData;

/**
 * Images and map tiles of the platform, and the screen facts the requests need.
 */
public interface Codec {
  public ImageData wrapBytesRange(byte[] buffer, int offset, int len);

  /** Decodes an image. */
  public ImageData wrapBytes(byte[] data);

  /** Decodes a map tile image. */
  public ImageData parseBuffer(byte[] buffer);

  /** Encodes an image to bytes that wrapBytes reads back. */
  public byte[] encodeImage(ImageData data);

  /** Reads a stored map tile. */
  public MapTile decodeFrame(CountingDataInputStream in) throws IOException;

  /** Makes a map tile from a received one. */
  public MapTile encodeFrame(int tx, int ty, int tz, int x, int y, float zoom, boolean outOfDate,
      long timestamp, long nextTimestamp, byte[] data);

  public RouteListener createBuffer();

  /** The icon size asked of the server. */
  public int getFlags();

  /** True on a high-resolution screen. */
  public boolean isReady();

  /** Tells the screens that new messages came. */
  public void reset();

  /** True while the program's screens are open. */
  public boolean isOpen();

  public boolean isFinished();
}
