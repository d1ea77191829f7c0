package prirotor.a;

import prirotor.RouteException;

/**
 * A source that fills the given BitReader2 with the next numBits units of input.
 */
public interface BlockReader {
  void read(BitReader2 bitReader, int numBits) throws RouteException;
}
