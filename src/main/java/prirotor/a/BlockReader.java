package prirotor.a;

import prirotor.RouteException;

/**
 * A source that fills the given BitReader with the next numBits units of input.
 */
public interface BlockReader {
  void read(BitReader bitReader, int numBits) throws RouteException;
}
