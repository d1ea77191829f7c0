/*
 * Holds a source descriptor together with a start and a length in immutable public fields.
 */
package prirotor.a;

import prirotor.TypeDescriptor;

public final class StreamSpec {
  public final TypeDescriptor source;
  public final int start;
  public final int length;

  public StreamSpec(TypeDescriptor source, int start, int length) {
    this.source = source;
    this.start = start;
    this.length = length;
  }
}
