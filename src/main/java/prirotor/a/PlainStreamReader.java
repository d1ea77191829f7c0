/*
 * Fills a BitReader from an InputStream, one block per read call. Each call reads exactly numBits
 * bytes, treating numBits as a byte count, and turns a short read or an IOException into
 * RouteException. Subclasses reach the stream through getStream.
 */
package prirotor.a;

import java.io.IOException;
import java.io.InputStream;
import com.app.encoding.Streams;
import com.app.logging.Logger;
import prirotor.RouteException;

public class PlainStreamReader implements BlockReader {
  private final InputStream stream;

  protected final InputStream getStream() {
    return stream;
  }

  static {
    Logger.forTag("prirotor.internal.InputStreamInStreamConnector");
  }

  public PlainStreamReader(InputStream stream) {
    this.stream = stream;
  }

  @Override
  public void read(BitReader bitReader, int numBits) throws RouteException {
    // The buffer has four spare bytes beyond the data, and they stay zero.
    byte[] buffer = new byte[numBits + 4];

    try {
      int bytesRead = Streams.readFully(stream, buffer, numBits);
      if (bytesRead != numBits) {
        throw new RouteException("Error reading stream");
      }
    } catch (IOException e) {
      throw new RouteException("Error reading stream");
    }

    bitReader.load(buffer, 0, numBits);
  }
}
