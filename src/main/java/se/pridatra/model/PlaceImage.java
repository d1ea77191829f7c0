/*
 * Holds a place image: a caption, an expiry time in seconds and image data wrapped and encoded
 * through AppServices.codec. The stream constructor reads a compact form whose short expiry is
 * relative to now. read and write use a full form with an absolute expiry, a presence flag for the
 * caption and length-prefixed bytes.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.ImageData;

public final class PlaceImage implements Streamable {
  public String caption;
  public int expiry; // 0=no expire
  public ImageData data;
  
  public PlaceImage () {
  }
  public PlaceImage (final CountingDataInputStream in) {
    caption = in.readString();
    final short ex = in.readShort();
    // A stored 3600 read at second 1,000,000 becomes expiry 1,003,600, while 0 stays as no expiry.
    if (ex == 0) expiry = 0;
    else expiry = (int)(ex+System.currentTimeMillis()/1000);
    final byte[] jpg = in.readByteArray();
    data = AppServices.codec.wrapBytes(jpg);
  }
  public PlaceImage(final ImageData i) {
    data = i;
  }
  
  public final boolean isValid() {
    return expiry==0 || expiry > System.currentTimeMillis() / 1000;
  }
  
  @Override
  public final Streamable read(CountingDataInputStream in) throws IOException {
    in.readByte(); // header
    if (in.readBoolean()) { // != null
      caption = in.readString();
    }
    expiry = in.readInt();
    final int size = in.readInt();
    if (size>0) {
      final ByteArrayOutputStream bin = new ByteArrayOutputStream();
      int remaining = size;
      // Copies in chunks of at most 8192 bytes: a size of 20000 is read as 8192, 8192, then 3616.
      while (remaining > 0) {
        final byte[] chunk = new byte[Math.min(remaining, 8192)];
        in.readFully(chunk);
        bin.write(chunk, 0, chunk.length);
        remaining -= chunk.length;
      }
      data = AppServices.codec.wrapBytes(bin.toByteArray());
    }
    return this;
  }

  @Override
  public final void write (ProtocolWriter out) throws IOException {
    out.writeByte(0); // version
    if (caption != null && caption.length() > 0) {
      out.writeBoolean(true);
      out.writeString(caption);
    } else out.writeBoolean(false);      
    out.writeInt(expiry);
    if (data != null) {
      final byte[] bin = AppServices.codec.encodeImage(data);
      out.writeInt(bin.length);
      out.write(bin, 0, bin.length);
    } else out.writeInt(0);        
  }
}
